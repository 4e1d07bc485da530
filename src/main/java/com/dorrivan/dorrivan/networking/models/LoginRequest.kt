/*
 * Login body; the password goes out under RSAPassword, and the two optional fields default to null
 * so callers may omit them.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("UserName") val username: String,
    @SerializedName("RSAPassword") val password: String,
    @SerializedName("Language") val language: String,
    @SerializedName("ProtectedChallenge") val protectedChallenge: String? = null,
    @SerializedName("Device") val deviceInfo: DeviceInfo? = null
)
