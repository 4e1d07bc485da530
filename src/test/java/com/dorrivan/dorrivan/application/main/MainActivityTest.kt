/*
 * Logs in to the main screen, drives its document lists through the bottom navigation, and checks
 * both what the screen shows and what the server then holds. The documents tab covers folder
 * counts, pull to refresh, opening a folder and switching between grid and list. The pinned tab
 * covers its sections, their order and an orientation change, and the row menus cover pinning, the
 * startup document, the explanation screen and bookmarks. The search tab covers filtering and
 * opening a document. Helpers read the captions of the rows the current list has bound, find a row
 * by caption and header flag, pick a popup menu entry and pass an orientation change straight to
 * the activity.
 */
package com.dorrivan.dorrivan.application.main

import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.AnalysisActivity
import com.dorrivan.dorrivan.application.analysis.AnalysisExplainActivity
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment.BrowseLayoutType
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.loginToMain
import com.dorrivan.dorrivan.realmmodels.File
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class MainActivityTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    private fun MainActivity.select(tab: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
    }

    /**
     * This is the RecyclerView of whichever fragment fills main_container now, so after a tab or
     * folder change it returns the new list; requireView throws if that fragment has no view yet.
     */
    private val MainActivity.list: RecyclerView
        get() = supportFragmentManager.findFragmentById(R.id.main_container)!!.requireView().findViewById(R.id.file_list)

    /**
     * Positions without a bound view holder are skipped, so only rows laid out on screen count.
     */
    private fun MainActivity.rows(): List<View> =
        (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }

    /** The captions shown, a pinned section's header (a row without an image) included. */
    private fun MainActivity.captions(headersOnly: Boolean = false) = rows()
        .filter { !headersOnly || it.findViewById<View>(R.id.view_file_image) == null }
        .mapNotNull { it.findViewById<TextView>(R.id.view_file_name)?.text?.toString() }

    /**
     * header = true asks for a row without an image, which tells a pinned section's header from a
     * folder with the same caption, such as Shared; first throws when nothing matches.
     */
    private fun MainActivity.row(caption: String, header: Boolean = false) = rows().first {
        it.findViewById<TextView>(R.id.view_file_name)?.text?.toString() == caption &&
                (it.findViewById<View>(R.id.view_file_image) == null) == header
    }

    private fun View.isVisible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Opens the row's more-menu and picks [action]; returns the menu's titles. */
    private fun more(row: View, action: Int? = null): List<String> {
        // The latest popup is the one this click opened, and its items are read before any is
        // picked.
        row.findViewById<View>(R.id.more_btn).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
        // The action is matched by title against its string resource and run through the popup's
        // click listener, as a tap would run it; first throws if the menu lacks that title.
        action?.let { id -> shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items.first { it.title == Host.app.getString(id) }) }
        return items.map { it.title.toString() }
    }

    /** The device turns; the main screen handles the change itself (its configChanges). */
    private fun MainActivity.turn(orientation: Int) {
        // The resources get the new orientation before onConfigurationChanged, so code that reads
        // them there sees the turned orientation.
        val config = Configuration(resources.configuration).apply { this.orientation = orientation }
        @Suppress("DEPRECATION") resources.updateConfiguration(config, resources.displayMetrics)
        onConfigurationChanged(config)
    }

    @Test
    fun documentsTabOpensFoldersSwitchesLayoutAndRefreshes() {
        defaultSettingsHelper.preferredBrowseLayoutType = BrowseLayoutType.GRID
        val main = loginToMain(server)
        Host.waitUntil { main.captions() == listOf("Personal", "Shared", "Recent", "Bookmarks") }
        // folder_text shows a folder's item count with a plus sign, and Shared starts at four.
        assertEquals("+4", main.row("Shared").findViewById<TextView>(R.id.folder_text).text.toString())

        // Pull to refresh (the pull itself: its spinner and the listener it calls) shows what changed
        // on the server.
        server.addDocument("/Shared/", "Forecast")
        val swipe = main.list.parent as SwipeRefreshLayout
        // mListener is a private field of SwipeRefreshLayout, hence the reflection; the spinner is
        // switched on before onRefresh so the test can wait for the screen to clear it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        swipe.isRefreshing = true
        pull.onRefresh()
        // One added document takes Shared from +4 to +5 once the spinner has been cleared.
        Host.waitUntil { !swipe.isRefreshing && main.row("Shared").findViewById<TextView>(R.id.folder_text).text.toString() == "+5" }
        assertTrue(server.requestLog.contains("GET /documents/refresh"))

        // The user opens a folder while another refresh is on its way; its answer finds no list to stop.
        pull.onRefresh()
        main.row("Shared").performClick()
        // The new Forecast document is listed last in the folder and carries the new-document
        // marker.
        Host.waitUntil { main.captions() == listOf("Sales", "Finance", "Sales", "Executive Dashboard", "Forecast") }
        assertTrue(main.row("Forecast").isVisible(R.id.new_doc_indicator))

        // The list layout is kept in the settings, and the folder list underneath follows it.
        shadowOf(main).clickMenuItem(R.id.more_list)
        // Five captions show that the same folder came back in the list layout.
        Host.waitUntil { main.list.layoutManager !is GridLayoutManager && main.captions().size == 5 }
        assertEquals(BrowseLayoutType.LIST, defaultSettingsHelper.preferredBrowseLayoutType)
        // Back returns to the top folders, which must already use the list layout stored in the
        // settings.
        main.onBackPressed()
        Host.waitUntil { main.captions() == listOf("Personal", "Shared", "Recent", "Bookmarks") }
        assertTrue(main.list.layoutManager !is GridLayoutManager)
        shadowOf(main).clickMenuItem(R.id.more_grid)
        Host.waitUntil { main.list.layoutManager is GridLayoutManager }
        assertEquals(BrowseLayoutType.GRID, defaultSettingsHelper.preferredBrowseLayoutType)
    }

    @Test
    fun pinnedTabAndFileActionsChangeTheServerAndTheLists() {
        defaultSettingsHelper.preferredBrowseLayoutType = BrowseLayoutType.GRID
        val main = loginToMain(server)
        Host.waitUntil { main.captions().contains("Shared") }
        // A folder row in the documents tab offers only Pin folder; the pin shows as the caption's
        // end drawable, index 2 of compoundDrawablesRelative.
        assertEquals(listOf("Pin folder"), more(main.row("Shared"), R.string.browse_view_controller_context_menu_pin_folder))
        Host.waitUntil { main.row("Shared").findViewById<TextView>(R.id.folder_text).compoundDrawablesRelative[2] != null }
        // Sales was pinned already, and the new pin is appended after it.
        assertEquals(listOf("/Shared/Sales/", "/Shared/"), server.pinnedFolderIds)

        // The recent folder and each pinned folder are sections; a section shows up to four files,
        // a folder among them with its own count.
        main.select(R.id.nav_pinned)
        // Read as sections: Recent with one item, then Sales with four and Shared with four, the
        // pinned folders in the server's order.
        Host.waitUntil { main.captions() == listOf("Recent", "Sales", "Sales", "Sales Overview", "Sales Details",
            "Monthly Sales Report", "Regional Reports", "Shared", "Sales", "Finance", "Sales", "Executive Dashboard") }
        assertEquals("+1", main.row("Finance").findViewById<TextView>(R.id.folder_text).text.toString())
        // Turned to landscape, a phone keeps the pinned sections' two columns, which their headers span.
        main.turn(Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(2, (main.list.layoutManager as GridLayoutManager).spanCount)
        main.turn(Configuration.ORIENTATION_PORTRAIT)
        // Shared, the last pinned section, is offered a move up but no move down; moving it swaps
        // both the headers and the server's ids.
        assertEquals(listOf("Unpin folder", "Move folder up"),
            more(main.row("Shared", header = true), R.string.browse_view_controller_context_menu_move_folder_up))
        Host.waitUntil { main.captions(headersOnly = true) == listOf("Recent", "Shared", "Sales") }
        assertEquals(listOf("/Shared/", "/Shared/Sales/"), server.pinnedFolderIds)
        more(main.row("Shared", header = true), R.string.browse_view_controller_context_menu_move_folder_down)
        Host.waitUntil { main.captions(headersOnly = true) == listOf("Recent", "Sales", "Shared") }
        // Unpinning removes both the section and its id on the server, leaving only Sales.
        more(main.row("Shared", header = true), R.string.browse_view_controller_context_menu_unpin_folder)
        Host.waitUntil { main.captions(headersOnly = true) == listOf("Recent", "Sales") }
        assertEquals(listOf("/Shared/Sales/"), server.pinnedFolderIds)

        // The document's full id is its folder path, caption and .xv suffix, as the server stores
        // it for startup and as the explanation screen receives it.
        val overview = "/Shared/Sales/Sales Overview.xv"
        assertEquals(listOf("Show information", "Add to bookmarks", "Open on startup"),
            more(main.row("Sales Overview"), R.string.browse_view_controller_context_menu_open_on_startup))
        // Open on startup marks the row with a star and sets the server's startup document; the
        // reverse entry clears both.
        Host.waitUntil { main.row("Sales Overview").isVisible(R.id.startup_star) }
        assertEquals(overview, server.startupDocument)
        more(main.row("Sales Overview"), R.string.browse_view_controller_context_menu_do_not_open_on_startup)
        Host.waitUntil { !main.row("Sales Overview").isVisible(R.id.startup_star) }
        assertNull(server.startupDocument)

        // The explanation entry starts AnalysisExplainActivity with the document's id.
        more(main.row("Sales Overview"), R.string.browse_view_controller_context_menu_explanation)
        val explain = shadowOf(Host.app).nextStartedActivity
        assertEquals(AnalysisExplainActivity::class.java.name, explain.component?.className)
        assertEquals(overview, explain.getStringExtra(AnalysisExplainActivity.INTENT_FILE_NAME))

        more(main.row("Sales Overview"), R.string.browse_view_controller_context_menu_add_to_bookmarks)
        // File.bookmarksFiles() reaching two means the bookmark already there plus this one.
        Host.waitUntil { File.bookmarksFiles().size == 2 }
        main.select(R.id.nav_documents)
        Host.waitUntil { main.captions().contains("Bookmarks") }
        main.row("Bookmarks").performClick()
        Host.waitUntil { main.captions() == listOf("Sales Q1 2025", "Sales Overview") }
        assertTrue(main.row("Sales Overview").isVisible(R.id.bookmark_indicator))
        // Removing the other bookmark leaves one row and one caption in the server's bookmarks.
        assertEquals(listOf("Show information", "Remove bookmark", "Open on startup"),
            more(main.row("Sales Q1 2025"), R.string.browse_view_controller_context_menu_remove_bookmark))
        Host.waitUntil { main.captions() == listOf("Sales Overview") }
        assertEquals(listOf("Sales Overview"), server.bookmarkCaptions)
    }

    @Test
    fun searchFiltersTheDocumentsAndOpensTheOneTapped() {
        val main = loginToMain(server)
        // The search field is the toolbar item's action view, which appears once the search tab
        // sets up its menu, so the test waits for it.
        main.select(R.id.nav_search)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        Host.waitUntil { toolbar.menu.findItem(R.id.action_search) != null }
        val search = toolbar.menu.findItem(R.id.action_search).actionView as SearchView

        search.setQuery("sales", false)
        // The captions are sorted because only the set of results is checked; the lowercase query
        // matches captions in any case and anywhere in them, as in Monthly Sales Report.
        Host.waitUntil { main.captions().sorted() == listOf("Monthly Sales Report", "Sales", "Sales Details",
            "Sales Overview", "Sales Q1 2025", "Sales Story") }
        search.setQuery("budget", false)
        Host.waitUntil { main.captions() == listOf("Budget 2025") }

        main.row("Budget 2025").performClick()
        // A tap on a document starts AnalysisActivity with the document's full path as
        // ARG_DOCUMENT_ID.
        val open = shadowOf(Host.app).nextStartedActivity
        assertEquals(AnalysisActivity::class.java.name, open.component?.className)
        assertEquals("/Personal/Budget 2025.xv", open.getStringExtra(AnalysisActivity.ARG_DOCUMENT_ID))
    }
}
