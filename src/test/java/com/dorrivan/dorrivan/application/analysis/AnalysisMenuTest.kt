/*
 * Opens Sales.xv on an AnalysisActivity and picks items from its more menu through pick. pick
 * opens the toolbar's popup and invokes its click listener for the item with the given title. Each
 * result is checked where the action lands: a started activity, a chooser intent, an evaluated
 * script, the stored setting, the server's records or its request log. The layout items run after
 * the page reports a layout through LayoutUpdated. The PDF export runs last, against a layout the
 * server rejects.
 */
package com.dorrivan.dorrivan.application.analysis

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.realmmodels.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class AnalysisMenuTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    /** Opens the document menu and picks the item titled [title]. */
    private fun pick(analysis: AnalysisActivity, title: String) {
        val toolbar = analysis.findViewById<Toolbar>(R.id.toolbar)
        Host.waitUntil { toolbar.menu.findItem(R.id.action_more)?.isVisible == true }
        toolbar.menu.performIdentifierAction(R.id.action_more, 0)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // first throws NoSuchElementException when no item has exactly this title, so a renamed
        // item fails the test here.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    /** J19: the document menu's information, Excel export, animation toggle, bookmark and layouts. */
    @Test
    fun documentMenuActionsWork() {
        // With animations enabled, the toggle is titled "Disable chart animation", the title
        // picked below.
        defaultSettingsHelper.isChartAnimationDisabled = false
        val analysis = openDocument(server)
        val webView = analysis.webView

        pick(analysis, "Show explanation")
        val explain = awaitNext<AnalysisExplainActivity>()
        explain.webView.DocumentReady("")
        // Once its own page reports ready, the explain screen shows the same document id.
        Host.waitUntil { explain.webView.lastJs == "Dorrivan.Mobile.Explain.ShowID('/Shared/Sales.xv');" }

        pick(analysis, "Export to Excel")
        Host.waitUntil { shadowOf(Host.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The export is named after the document, so Sales.xv becomes Sales.xlsx, saved under the
        // cache's files folder.
        assertEquals("Sales.xlsx", uri.lastPathSegment)
        val saved = java.io.File(Host.app.cacheDir, "files/Sales.xlsx")
        // An xlsx file is a zip archive, and zip content starts with the bytes "PK".
        assertEquals("PK", saved.readBytes().take(2).map { it.toInt().toChar() }.joinToString(""))

        pick(analysis, "Disable chart animation")
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.Config.SetAnimationsEnabled(false)" }
        // The toggle both tells the page and flips the stored setting.
        assertTrue(defaultSettingsHelper.isChartAnimationDisabled)

        pick(analysis, "Save bookmark")
        val bookmark = awaitNext<BookmarkActivity>()
        bookmark.findViewById<EditText>(R.id.bookmark_name).setText("Sales for the board")
        bookmark.findViewById<Button>(R.id.save_btn).performClick()
        Host.waitUntil { bookmark.isFinishing }
        assertTrue("Sales for the board" in server.bookmarkCaptions)
        // The bookmark reaches the server and is also stored locally among the bookmark files.
        assertTrue("Sales for the board" in File.bookmarksFiles().map { it.caption })

        // The page reports the layout it shows; the layout menu items follow it.
        webView.LayoutUpdated("""{"id":"dashboard","name":"Dashboard","layoutType":"0",
            "pages":[{"id":"page1","settings":{"width":1280,"height":800}}],"settings":{"enabledFor":7,"designedFor":1}}""")
        pick(analysis, "Select layout")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(findRecycler(dialog.window!!.decorView)?.adapter is LayoutSelectorRecyclerViewAdapter)
        tapText({ dialog.window!!.decorView }, "Phone")
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().SetLayoutID('phone');" }
        // Choosing a layout sends its id to the page and closes the dialog.
        assertFalse(dialog.isShowing)

        pick(analysis, "Automatic layout")
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().SetLayoutID();" }

        // The server answers a PDF export of a layout it no longer has with an error status: nothing is shared.
        webView.LayoutUpdated("""{"id":"retired","name":"Retired","layoutType":"0",
            "pages":[{"id":"page1","settings":{"width":1280,"height":800}}],"settings":{"enabledFor":7,"designedFor":1}}""")
        pick(analysis, "Export to PDF")
        Host.runFor(1000)
        // The PDF export asks for the layout the page reported last, here "retired".
        assertTrue(server.requestLog.contains("GET /document/exportaspdf?LayoutID=retired"))
        assertNull(shadowOf(Host.app).nextStartedActivity)
        // The failed export shows no toast either.
        assertNull(ShadowToast.getLatestToast())
    }

    /**
     * Searches depth-first, returning the first RecyclerView found, or null when the tree has
     * none.
     */
    private fun findRecycler(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRecycler(view.getChildAt(it)) }
        else -> null
    }
}
