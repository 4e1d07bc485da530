/*
 * A node of a criteria tree as sent in JSON, with id, caption, flags and a CriteriaState. It nests
 * optional children of the same type, so the tree is recursive.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class CriteriaTreeItem(
    @SerializedName("Id") val id: Int,
    @SerializedName("Caption") val caption: String?,
    @SerializedName("HasChildren") val hasChildren: Boolean,
    @SerializedName("MatchFilter") val matchFilter: Boolean,
    @SerializedName("IsExpanded") val isExpanded: Boolean,
    @SerializedName("State") val state: CriteriaState,
    @SerializedName("Children") val children: MutableList<CriteriaTreeItem>?
)
