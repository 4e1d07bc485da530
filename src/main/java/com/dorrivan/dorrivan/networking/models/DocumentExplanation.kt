/*
 * Carries only the title Gson reads from a document's Explanation object.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class DocumentExplanation(
    @SerializedName("Title") val title: String
)
