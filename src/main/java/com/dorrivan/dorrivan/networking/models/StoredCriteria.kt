/*
 * Maps a stored criteria entry: an identifier with its display caption.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class StoredCriteria(
  @SerializedName("Id") val id: String,
  @SerializedName("Caption") val caption: String
)
