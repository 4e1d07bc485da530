/*
 * One page of a layout, identified by id, with optional size settings.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class DorrivanPage(
    @SerializedName("id") val id: String,
    @SerializedName("settings") val settings: DorrivanPageSettings?,
)
