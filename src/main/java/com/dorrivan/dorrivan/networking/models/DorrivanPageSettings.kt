/*
 * Page dimensions as doubles read from the JSON width and height fields.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class DorrivanPageSettings(
    @SerializedName("width") val width: Double,
    @SerializedName("height") val height: Double,
)
