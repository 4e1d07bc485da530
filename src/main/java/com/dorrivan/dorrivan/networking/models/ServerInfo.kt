/*
 * Describes a server from JSON and turns its integer capability mask into a set of
 * ServerCapability flags on demand.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

/**
 * [rawCapabilities] holds the bit flags of [ServerCapability] values.
 */
data class ServerInfo(
  @SerializedName("PasswordKeyParams") val passwordKeyParams: PasswordKeyParams?,
  @SerializedName("Build") val build: Int,
  @SerializedName("ServerVersion") val version: String,
  @SerializedName("ServerCapabilities") val rawCapabilities: Int,
  @SerializedName("IdentityProviders") val identityProviders: List<IdentityProvider>?,
  @SerializedName("SessionId") var sessionId: String?,
) {

  /**
   * Builds a new set on each read by testing every flag's bit; for example, rawCapabilities 3
   * yields CANVAS and MOBILE_LANGUAGE_READY.
   */
  val capabilities: Set<ServerCapability>
    get() = mutableSetOf<ServerCapability>().also { capabilities ->
      enumValues<ServerCapability>().forEach { option ->
        if (rawCapabilities and option.value > 0) {
          // NONE has the value zero, so it is never added.
          capabilities.add(option)
        }
      }
    }
}
