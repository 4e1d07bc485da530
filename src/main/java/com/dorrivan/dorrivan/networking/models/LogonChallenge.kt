/*
 * Maps a logon challenge from JSON: key parameters paired with the protected challenge string.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class LogonChallenge(
  @SerializedName("ChallengePublicKeyKeyParams") val passwordKeyParams: PasswordKeyParams,
  @SerializedName("ProtectedChallenge") val protectedChallenge: String
)
