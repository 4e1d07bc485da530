/*
 * Maps a selection change: item numbers to select and deselect within one named hierarchy.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class SetSelection(
  @SerializedName("Hierarchy") val hierarchy: String,
  @SerializedName("Select") val select: List<Int>,
  @SerializedName("Deselect") val deselect: List<Int>
)
