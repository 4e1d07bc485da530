/*
 * Gson model for a document listing: top-level folder trees plus an optional startup document.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class VFSDocuments(@SerializedName("Folders") val folders: List<VFSItem>,
                        @SerializedName("StartupDocument") val startupDocument: String?)
