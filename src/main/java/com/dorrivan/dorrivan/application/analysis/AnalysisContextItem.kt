/*
 * Models the rows of the analysis context menu: a menu entry, a VisualAction, a loading
 * placeholder or an empty placeholder. title and imageId derive the display text and icon from
 * whichever case the instance is.
 */
package com.dorrivan.dorrivan.application.analysis

import androidx.annotation.DrawableRes
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.DorrivanApplication
import com.dorrivan.dorrivan.networking.models.VisualAction

/**
 * An entry of the analysis context menu.
 */
sealed class AnalysisContextItem {

    class ContextItem(val contextMenuItem: ContextMenuItem) : AnalysisContextItem()
    class VisualActionItem(val visualAction: VisualAction) : AnalysisContextItem()
    object Loading : AnalysisContextItem()
    object NoItems : AnalysisContextItem()

    val title: String get() {
        val app = DorrivanApplication.applicationContext

        return when (this) {
            is ContextItem -> {
                // forcedText, when not null, takes precedence over the entry's string resource.
                contextMenuItem.forcedText ?: app.getString(contextMenuItem.getTextId())
            }
            is VisualActionItem -> visualAction.caption
            Loading -> app.getString(R.string.analysis_view_context_menu_loading_actions)
            NoItems -> app.getString(R.string.analysis_view_context_menu_no_actions)
        }
    }

    /**
     * Only ContextItem rows have an icon; every other case yields null.
     */
    @get:DrawableRes val imageId: Int? get() = (this as? ContextItem)?.contextMenuItem?.getImageId()
}
