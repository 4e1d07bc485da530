package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Details about the dorrivan session - the logged in user, licence and versions.
 */
data class DorrivanAbout(
    @SerializedName("UserName") val userName: String,
    @SerializedName("LicenseLevel") val licenseLevel: String?,
    @SerializedName("ClientVersion") val clientVersion: String?,
    @SerializedName("ServerVersion") val serverVersion: String?,
    @SerializedName("ApiVersion") val apiVersion: String?,
)
