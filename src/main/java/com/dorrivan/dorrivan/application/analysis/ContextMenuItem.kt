/*
 * Turns a server context menu action into a local menu entry and supplies the string and image
 * resources for it. createFromMenuAction matches the server's string code against the Action codes
 * and keeps the server hint as forcedText; getTextId and getImageId then choose resources from the
 * matched action.
 */
package com.dorrivan.dorrivan.application.analysis

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorrivan.dorrivan.R

data class ContextMenuItem(
    val action: Action,
    val forcedText: String?
) {

    /**
     * value is the numeric code the server sends as text; the codes are not contiguous.
     */
    enum class Action(val value: Int) {
        MAXIMIZE(7),
        RESTORE(8),
        SHOW_EXPLANATION(10),
        SHOW_CHART(11),
        SHOW_DATA(12),
        DRILL_OUT(20),
        EXPAND_LEVEL(21),
        COLLAPSE_LEVEL(22),
        EXPORT_TO_EXCEL(30),
        ENABLE_MULTI_SELECT(31)
    }

    companion object {
        fun createFromMenuAction(menuAction: ContextMenuData.Action): ContextMenuItem? {
            val actionId = menuAction.id ?: return null
            // Matching compares decimal text, so "21" gives EXPAND_LEVEL while "021" or an unknown
            // "99" gives null and the action is dropped. The enabled flag is not read here.
            val action = Action.values().firstOrNull { it.value.toString() == actionId }
                ?: return null
            return ContextMenuItem(
                action = action,
                forcedText = menuAction.text
            )
        }
    }

    @StringRes
    fun getTextId() = when (action) {
            Action.MAXIMIZE -> R.string.analysis_view_controller_context_menu_maximize
            Action.RESTORE -> R.string.analysis_view_controller_context_menu_restore
            Action.SHOW_EXPLANATION -> R.string.analysis_view_controller_context_menu_show_explanation
            Action.SHOW_CHART -> R.string.analysis_view_controller_context_menu_show_chart
            Action.SHOW_DATA -> R.string.analysis_view_controller_context_menu_show_data
            Action.DRILL_OUT -> R.string.analysis_view_controller_context_menu_drill_out
            Action.EXPAND_LEVEL -> R.string.analysis_view_controller_context_menu_expand_level
            Action.COLLAPSE_LEVEL -> R.string.analysis_view_controller_context_menu_collapse_level
            Action.EXPORT_TO_EXCEL -> R.string.analysis_view_controller_context_menu_export_to_excel
            Action.ENABLE_MULTI_SELECT -> R.string.analysis_view_controller_context_menu_enable_multiselect
        }

    @DrawableRes
    fun getImageId(): Int? = when (action) {
            Action.MAXIMIZE -> null
            Action.RESTORE -> null
            Action.SHOW_EXPLANATION -> null
            Action.SHOW_CHART -> null
            Action.SHOW_DATA -> null
            Action.DRILL_OUT -> null
            Action.EXPAND_LEVEL -> null
            Action.COLLAPSE_LEVEL -> null
            Action.EXPORT_TO_EXCEL -> null
            Action.ENABLE_MULTI_SELECT -> null
        }
}
