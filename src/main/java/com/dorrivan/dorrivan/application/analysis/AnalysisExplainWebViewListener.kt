package com.dorrivan.dorrivan.application.analysis

import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.DorrivanLayout

/**
 * Web view listener for the explain screen; the callbacks below do nothing by default.
 */
interface AnalysisExplainWebViewListener : AnalysisWebView.AnalysisWebViewListener {
    /**
     * Called when the context menu should be shown.
     *
     * @param menuData A structure with data to be used for the context menus to be
     * shown on the layout or document.
     * @param x X position for displaying the context menu.
     * @param y Y position for displaying the context menu.
     */
    override fun onWebViewShowContextMenu(menuData: ContextMenuData, x: Float, y: Float){}
    /**
     * Called whenever the currently visible page in a document is updated, along with
     * the current page number and the total number of pages.
     *
     * @param current The current page.
     * @param max The number of pages in the document.
     */
    override fun onPageSelectorUpdated(current: Int, max: Int){}
    /**
     * Called whenever the currently visible document is updated.
     *
     * @param document The newly loaded document.
     */
    override fun onWebViewDocumentUpdated(document: Document){}
    /**
     * Called whenever the currently visible layout is updated.
     *
     * @param layout The newly loaded layout.
     */
    override fun onWebViewLayoutUpdated(layout: DorrivanLayout){}
    /**
     * Called whenever the currently loaded web page requests to save a resource as a
     * Data URL, with the given file name.
     */
    override fun onSaveDataUri(data: String, fileName: String){}
}
