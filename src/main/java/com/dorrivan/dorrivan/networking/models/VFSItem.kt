/*
 * Gson model for one node of a recursive folder and document tree. Each node can nest more nodes
 * of the same type under "Children", and a null list means the JSON gave none.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively and skips Kotlin defaults, so a missing "Type" ends up null
 * rather than NONE.
 */
data class VFSItem(@SerializedName("ID") val id: String,
                   @SerializedName("Caption") val caption: String,
                   @SerializedName("Type") val type: VFSItemDocumentType? = VFSItemDocumentType.NONE,
                   @SerializedName("IsBookmark") val isBookmark: Boolean,
                   @SerializedName("IsNew") val isNew: Boolean,
                   @SerializedName("SortIndex") val sortIndex: Int,
                   @SerializedName("FolderType") val folderType: VFSItemFolderType?,
                   @SerializedName("Time") val time: Long,
                   @SerializedName("Children") val children: List<VFSItem>?)
