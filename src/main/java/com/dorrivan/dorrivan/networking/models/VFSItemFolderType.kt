/*
 * Maps the numeric JSON "FolderType" codes to folder kinds. Each value mirrors its serialized
 * number.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

enum class VFSItemFolderType(val value: Int) {
    /**
     * Gson's enum adapter returns null for any number not listed here, so VFSItem.folderType is
     * nullable.
     */
    @SerializedName("0") PERSONAL(0),
    @SerializedName("1") SHARED(1),
    @SerializedName("2") MOBILITY(2),
    @SerializedName("3") RECENT(3),
    @SerializedName("4") FAVORITES(4),
    @SerializedName("5") DOCUMENTS(5),
    @SerializedName("6") FOLDER(6),
    @SerializedName("7") PINNED_FOLDER(7),
    @SerializedName("8") POPULAR(8),
    @SerializedName("9") BOOKMARKS(9)
}
