/*
 * Checks which context actions the browse-files list offers for stored documents and folders,
 * which items a document's more menu shows, and how server context-menu ids map to menu items. The
 * file tests first call storeTree and then read a File back through actionsFor, which finds it by
 * its parent's and its own server id. Because of that lookup, the same id under two folders can
 * give two different answers. The document-menu and id tests build their inputs directly and read
 * no stored rows.
 */
package com.dorrivan.dorrivan.application

import com.dorrivan.dorrivan.application.analysis.ContextMenuData
import com.dorrivan.dorrivan.application.analysis.ContextMenuItem
import com.dorrivan.dorrivan.application.analysis.ShowAnalysisMoreActionItem as More
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesContextActionItem
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesContextActionItem.*
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.DocumentType
import com.dorrivan.dorrivan.networking.models.DorrivanLayout
import com.dorrivan.dorrivan.networking.models.LayoutType
import com.dorrivan.dorrivan.networking.models.VFSItem
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType.FOLDER
import com.dorrivan.dorrivan.networking.models.VFSItemFolderType
import com.dorrivan.dorrivan.realmmodels.File
import io.realm.kotlin.where
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class MenuRulesTest {

    /**
     * Uses the id for both of the first two fields. Children are kept only for items given a
     * folder type and are null otherwise, so plain folders and documents have no child list.
     */
    private fun vfs(id: String, type: VFSItemDocumentType = FOLDER, sortIndex: Int = 0, bookmark: Boolean = false,
                    folder: VFSItemFolderType? = null, vararg children: VFSItem) =
        VFSItem(id, id, type, bookmark, false, sortIndex, folder, 0, children.toList().takeIf { folder != null })

    /** Stores a tree like the server's: Shared (Region, Sales, Finance, Archive, documents), Pinned, Recent, Bookmarks. */
    private fun storeTree() {
        // Makes one document per non-folder type, named after the type, with sort indexes from 4
        // up so they follow the four folders at 0 to 3. The tests build the same "/Shared/$type"
        // ids to look them up.
        val documents = VFSItemDocumentType.values().filter { it != FOLDER }.mapIndexed { i, t -> vfs("/Shared/$t", t, 4 + i) }.toTypedArray()
        val roots = listOf(
            vfs("/Shared/", folder = VFSItemFolderType.SHARED, children = arrayOf(vfs("/Shared/Region/", sortIndex = 0),
                vfs("/Shared/Sales/", sortIndex = 1), vfs("/Shared/Finance/", sortIndex = 2), vfs("/Shared/Archive/", sortIndex = 3), *documents)),
            vfs("/Pinned/", folder = VFSItemFolderType.PINNED_FOLDER, children = arrayOf(
                vfs("/Shared/Sales/", sortIndex = 0), vfs("/Shared/Finance/", sortIndex = 1), vfs("/Shared/Region/", sortIndex = 2))),
            vfs("/Recent/", folder = VFSItemFolderType.RECENT, children = arrayOf(vfs("/Bookmarks/Q1", VFSItemDocumentType.ANALYSIS, bookmark = true))),
            vfs("/Bookmarks/", folder = VFSItemFolderType.BOOKMARKS, children = arrayOf(vfs("/Bookmarks/Q1", VFSItemDocumentType.ANALYSIS, bookmark = true))))
        // Flattens all four roots into File rows in one transaction. Sales, Finance and Region sit
        // both under Shared and under Pinned, where their order is Sales, Finance, Region.
        RealmHelper.sessionRealm.executeTransaction { r -> r.insertOrUpdate(roots.flatMap { File.filesFromVfsItems(it, null) }) }
    }

    /**
     * The !! throws when no row with that parent and id was stored. The parent filter picks
     * between copies of an item listed under several folders.
     */
    private fun actionsFor(parent: String, serverId: String) = BrowseFilesContextActionItem.getActionsForFile(
        RealmHelper.sessionRealm.where<File>().equalTo("parent.serverId", parent).equalTo("serverId", serverId).findFirst()!!)

    @Test
    fun documentActionsFollowTypeBookmarkPlaceAndStartup() {
        storeTree()
        // Q1 is the startup document, so only Q1 gets DO_NOT_LOAD_ON_STARTUP; the other opened
        // documents get LOAD_ON_STARTUP.
        defaultSettingsHelper.startUpDocumentId = "/Bookmarks/Q1"

        val opened = listOf(VFSItemDocumentType.ANALYSIS, VFSItemDocumentType.REPORT, VFSItemDocumentType.REPORT_COLLECTION)
        opened.forEach { assertEquals(listOf(SHOW_INFORMATION, CREATE_BOOKMARK, LOAD_ON_STARTUP), actionsFor("/Shared/", "/Shared/$it")) }
        listOf(VFSItemDocumentType.NONE, VFSItemDocumentType.STORYBOARD).forEach { assertEquals(emptyList<Any>(), actionsFor("/Shared/", "/Shared/$it")) }
        assertEquals(listOf(SHOW_INFORMATION, REMOVE_BOOKMARK, DO_NOT_LOAD_ON_STARTUP), actionsFor("/Bookmarks/", "/Bookmarks/Q1"))
        // Q1 is stored bookmarked in both folders, yet it gets REMOVE_BOOKMARK under Bookmarks and
        // CREATE_BOOKMARK under Recent. The bookmark action follows the folder the item is listed
        // in.
        assertEquals(listOf(SHOW_INFORMATION, CREATE_BOOKMARK, DO_NOT_LOAD_ON_STARTUP), actionsFor("/Recent/", "/Bookmarks/Q1"))
    }

    @Test
    fun folderActionsFollowThePinnedOrder() {
        storeTree()

        // Sales is first in the pinned order (sort index 0), so it can only move down. Finance, in
        // the middle, moves both ways, and Region, last, moves only up.
        assertEquals(listOf(UNPIN_FOLDER, MOVE_FOLDER_DOWN), actionsFor("/Pinned/", "/Shared/Sales/"))
        assertEquals(listOf(UNPIN_FOLDER, MOVE_FOLDER_UP, MOVE_FOLDER_DOWN), actionsFor("/Pinned/", "/Shared/Finance/"))
        assertEquals(listOf(UNPIN_FOLDER, MOVE_FOLDER_UP), actionsFor("/Pinned/", "/Shared/Region/"))
        // Outside the Pinned folder a pinned folder moves within the pinned order too.
        assertEquals(listOf(UNPIN_FOLDER, MOVE_FOLDER_UP), actionsFor("/Shared/", "/Shared/Region/"))
        // Archive is not under Pinned, so its only action is to pin it.
        assertEquals(listOf(PIN_FOLDER), actionsFor("/Shared/", "/Shared/Archive/"))
    }

    @Test
    fun documentMenuFollowsCommandsAndLayoutKindInMenuOrder() {
        fun actions(commands: Int, layout: LayoutType?) = More.actionsForDocument(
            Document(commands, null, "i", "f", DocumentType.ANALYSIS, null, false, null, null, null),
            layout?.let { DorrivanLayout("l", "L", null, it, null) })
        val general = listOf(More.SHOW_INFORMATION, More.SHARE_DOCUMENT, More.SAVE_BOOKMARK)
        val end = listOf(More.PRINT_DOCUMENT, More.TOGGLE_CHART_ANIMATION)
        val layouts = listOf(More.LAYOUT_SELECTOR, More.AUTOMATIC_LAYOUT)

        assertEquals(general + end, actions(0, null))
        // Traced through the asserts: commands 0 give no export items, 1 with a dashboard layout
        // puts PDF and Excel export first, and 2 with a report layout adds PDF only. Any layout
        // adds the two layout items between the general and end items.
        assertEquals(listOf(More.EXPORT_TO_PDF, More.EXPORT_TO_EXCEL) + general + layouts + end, actions(1, LayoutType.DASHBOARD))
        assertEquals(general + layouts + end, actions(0, LayoutType.REPORT))
        assertEquals(listOf(More.EXPORT_TO_PDF) + general + layouts + end, actions(2, LayoutType.REPORT))

        defaultSettingsHelper.isChartAnimationDisabled = false
        // The title is chosen from the setting when titleId is read, so it names the opposite of
        // the current state.
        assertEquals("Disable chart animation", Host.app.getString(More.TOGGLE_CHART_ANIMATION.titleId))
        defaultSettingsHelper.isChartAnimationDisabled = true
        assertEquals("Enable chart animation", Host.app.getString(More.TOGGLE_CHART_ANIMATION.titleId))
        // Left at false so a later test does not start with animations disabled.
        defaultSettingsHelper.isChartAnimationDisabled = false
    }

    @Test
    fun contextMenuItemsComeOnlyFromKnownServerIds() {
        ContextMenuItem.Action.values().forEach {
            // Each action's value, as text, maps back to an item with the same action and hint.
            assertEquals(ContextMenuItem(it, "Hint"), ContextMenuItem.createFromMenuAction(ContextMenuData.Action(it.value.toString(), "Hint", true)))
        }
        // Ids equal to no value's text, and a missing id, give null instead of an item.
        listOf("07", "99", null).forEach { assertNull(ContextMenuItem.createFromMenuAction(ContextMenuData.Action(it, "Hint", true))) }
    }
}
