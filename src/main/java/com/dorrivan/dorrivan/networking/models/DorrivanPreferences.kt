/*
 * Two boolean user settings from JSON: whether animations run and whether exports repeat
 * dimensions.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class DorrivanPreferences(
    @SerializedName("AnimationsEnabled") val animationsEnabled: Boolean,
    @SerializedName("ExportRepeatDimensions") val exportRepeatDimensions: Boolean,
)
