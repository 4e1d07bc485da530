package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Styles are read from the JSON string codes "1" to "4" declared on DorrivanFontStyles.
 */
data class DorrivanFontConfig(
    @SerializedName("Name") val name: String?,
    @SerializedName("Aliases") val aliases: String?,
    @SerializedName("DistributableStyles") val distributableStyles: DorrivanFontStyles
)
