/*
 * Gson-mapped context menu payload for one object: its available actions, each with a string
 * action code, hint text and enabled flag, plus an optional menu position.
 */
package com.dorrivan.dorrivan.application.analysis

import com.google.gson.annotations.SerializedName

data class ContextMenuData(
    @SerializedName("ObjectID") val objectId: String,
    @SerializedName("Actions") val actions: List<Action>,
    @SerializedName("ContextMenuAction") val contextMenuAction: ContextMenuAction?,
) {
    data class Action(
        @SerializedName("Action") val id: String?,
        @SerializedName("Hint") val text: String?,
        @SerializedName("Enabled") val isEnabled: Boolean?
    )

    data class ContextMenuAction(
        @SerializedName("Position") val position: Long?
    )
}
