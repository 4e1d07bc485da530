/*
 * A tab's URL and id, mapped from the JSON keys Url and Id.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class DorrivanTab(
    @SerializedName("Url") val tabUrl: String,
    @SerializedName("Id") val tabId: String,
)
