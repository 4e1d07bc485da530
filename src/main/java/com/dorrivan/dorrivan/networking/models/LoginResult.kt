/*
 * Maps a login response from JSON through Gson annotations, bundling session identifiers, tokens,
 * documents, preferences, fonts and server details.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Only mobileUrl, language, refreshToken and sessionId are declared nullable, so callers must
 * check those before use.
 */
data class LoginResult(
  @SerializedName("ServerId") val serverId: String,
  @SerializedName("MobileURL") val mobileUrl: String?,
  @SerializedName("Documents") val documents: VFSDocuments,
  @SerializedName("About") val about: DorrivanAbout,
  @SerializedName("Preferences") val preferences: DorrivanPreferences,
  @SerializedName("Fonts") val fonts: List<DorrivanFontConfig>,
  @SerializedName("Language") val language: String?,
  @SerializedName("NewDaysCount") val newDaysCount: Int,
  @SerializedName("RefreshToken") val refreshToken: String?,
  @SerializedName("SessionId") val sessionId: String?
)
