/*
 * Defines the entries of the analysis document's more-actions menu, each with a string resource
 * for its title and a sortIndex that fixes its place. actionsForDocument builds the list for one
 * document. It always adds the general entries, adds Excel export when the document enables it,
 * and adds layout entries plus PDF export when a layout is given. It then sorts by sortIndex, so
 * the order of the add calls does not matter.
 */
package com.dorrivan.dorrivan.application.analysis

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.DocumentCommands
import com.dorrivan.dorrivan.networking.models.LayoutType
import com.dorrivan.dorrivan.networking.models.DorrivanLayout

enum class ShowAnalysisMoreActionItem(val value: Int) {
    SHARE_DOCUMENT(1),
    EXPORT_TO_EXCEL(2),
    PRINT_DOCUMENT(3),

    SHOW_INFORMATION(4),
    TOGGLE_CHART_ANIMATION(5),

    ANNOTATE_DOCUMENT(6),
    SHOW_CRITERIA(7),
    SAVE_BOOKMARK(8),

    EXPORT_TO_PDF(9),
    LAYOUT_SELECTOR(10),
    AUTOMATIC_LAYOUT(11),
    ;

    /**
     * Recomputed on every access, so the chart-animation entry reflects the setting at the moment
     * it is read.
     */
    val titleId: Int
        get() {
            return when (this) {
                SHARE_DOCUMENT ->
                    return R.string.analysis_view_controller_document_menu_share_document
                EXPORT_TO_EXCEL ->
                    return R.string.analysis_view_controller_document_menu_export_to_excel
                PRINT_DOCUMENT ->
                    return R.string.analysis_view_controller_document_menu_print_document
                SHOW_INFORMATION ->
                    return R.string.analysis_view_controller_document_menu_show_explanation
                TOGGLE_CHART_ANIMATION ->
                    return if (defaultSettingsHelper.isChartAnimationDisabled) {
                        R.string.analysis_view_controller_document_menu_toggle_chart_animation_enable
                    } else {
                        R.string.analysis_view_controller_document_menu_toggle_chart_animation_disable
                    }
                ANNOTATE_DOCUMENT ->
                    return R.string.analysis_view_controller_document_menu_annotate_document
                SHOW_CRITERIA ->
                    return R.string.analysis_view_controller_document_menu_show_criteria

                SAVE_BOOKMARK ->
                    return R.string.analysis_view_controller_document_menu_save_bookmark

                EXPORT_TO_PDF ->
                    return R.string.analysis_view_controller_document_menu_export_to_pdf

                LAYOUT_SELECTOR ->
                    return R.string.analysis_view_controller_document_menu_layout_selector

                AUTOMATIC_LAYOUT ->
                    return R.string.analysis_view_controller_document_menu_automatic_layout
            }
        }

    companion object {
        fun actionsForDocument(document: Document, layout: DorrivanLayout?): List<ShowAnalysisMoreActionItem> {
            val actions = mutableListOf<ShowAnalysisMoreActionItem>()

            // General actions
            actions.add(SHOW_INFORMATION)
            actions.add(SHARE_DOCUMENT)
            actions.add(PRINT_DOCUMENT)
            actions.add(TOGGLE_CHART_ANIMATION)
            actions.add(SAVE_BOOKMARK)

            // Document Commands
            val commands = document.getEnabledCommands()
            if (commands.contains(DocumentCommands.EXPORT_ALL_TO_EXCEL)) {
                actions.add(EXPORT_TO_EXCEL)
            }

            // Without a layout, no layout entries or PDF export are offered. For example, with no
            // Excel command this returns SHOW_INFORMATION, SHARE_DOCUMENT, SAVE_BOOKMARK,
            // PRINT_DOCUMENT and TOGGLE_CHART_ANIMATION (indices 3, 4, 6, 9, 10).
            if (layout == null) {
                return actions.sortedBy { it.sortIndex }
            }

            // Layout specific actions
            actions.add(LAYOUT_SELECTOR)
            actions.add(AUTOMATIC_LAYOUT)

            // Dashboards always offer PDF export, reports need the EXPORT_REPORT_LAYOUT_TO_PDF
            // command, and other types get none. With index 1, PDF export then sorts to the top.
            when (layout.layoutType) {
                LayoutType.DASHBOARD -> {
                    actions.add(EXPORT_TO_PDF)
                }
                LayoutType.REPORT -> {
                    if(commands.contains(DocumentCommands.EXPORT_REPORT_LAYOUT_TO_PDF)) {
                        actions.add(EXPORT_TO_PDF)
                    }
                }
                else -> {}
            }
            return actions.sortedBy { it.sortIndex }
        }
    }

    /**
     * Gives the menu position in ascending order, independent of declaration order and of value.
     * The eleven entries use distinct indices 0 through 10, so sorting gives one fixed order.
     */
    internal val sortIndex: Int
        get() {
            return when (this) {
                SHARE_DOCUMENT -> 4
                EXPORT_TO_EXCEL -> 2
                PRINT_DOCUMENT -> 9

                SHOW_INFORMATION -> 3
                TOGGLE_CHART_ANIMATION -> 10

                ANNOTATE_DOCUMENT -> 5
                SAVE_BOOKMARK -> 6
                SHOW_CRITERIA -> 0

                EXPORT_TO_PDF -> 1
                LAYOUT_SELECTOR -> 7
                AUTOMATIC_LAYOUT -> 8
            }
        }
}
