/*
 * Checks the chart context menu an AnalysisActivity shows when its page calls ShowContextMenu.
 * showMenu sends the page's request and waits until the server's actions are in the dialog, and
 * pick clicks a row by its text. Each kind of row then leads to a script call, a browser intent or
 * a shared export. An export whose request fails shares nothing.
 */
package com.dorrivan.dorrivan.application.analysis

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class AnalysisContextMenuTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    /** The page asks for the chart's menu; returns its rows once the server's actions are listed. */
    private fun showMenu(webView: AnalysisWebView): AlertDialog {
        // Action "99" matches no known id and gets no row, since createFromMenuAction returns null
        // for such ids.
        webView.ShowContextMenu("""{"ObjectID":"chart1","ContextMenuAction":{"Position":3},"Actions":[
            {"Action":"7","Hint":"Maximize chart","Enabled":true},{"Action":"30","Enabled":true},{"Action":"99","Hint":"Unknown"}]}""")
        // The wait ends only once the drill-through row is in the showing dialog, so callers get
        // the full list.
        Host.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { "Drill through to My KPIs (Spain)" in rows(it) } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun rows(dialog: AlertDialog) = dialog.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun pick(dialog: AlertDialog, row: String) {
        dialog.listView.performItemClick(null, rows(dialog).indexOf(row), 0)
    }

    /** J20: the visual's menu lists the page's and the server's actions; each kind acts. */
    @Test
    fun contextMenuActionsWork() {
        val webView = openDocument(server).webView

        val menu = showMenu(webView)
        assertEquals(listOf("Maximize chart", "Export to Excel", "Open Spain on the web", "Drill through to My KPIs (Spain)"), rows(menu))
        pick(menu, "Maximize chart")
        // The simple action sends the object id and the action's number to the page.
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().ExecuteSimpleAction('chart1', 7);" }

        pick(showMenu(webView), "Drill through to My KPIs (Spain)")
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().ShowHyperrelateID('/Personal/My KPIs.xv');" }

        pick(showMenu(webView), "Open Spain on the web")
        // Read without waiting, so the view intent must start during the click itself.
        val view = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The Position 3 from the request's ContextMenuAction becomes the position parameter.
        assertEquals("https://example.com/visual/chart1?member=14&position=3", view.dataString)

        pick(showMenu(webView), "Export to Excel")
        Host.waitUntil { shadowOf(Host.app).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val file = shadowOf(Host.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The export is named after the object id with an xlsx extension.
        assertEquals("chart1.xlsx", file.lastPathSegment)

        // An export whose request fails shares nothing and tells of no error.
        val menu2 = showMenu(webView)
        // The menu is opened before the server stops, because showMenu needs the server's rows;
        // only the export request then fails.
        server.shutdown()
        pick(menu2, "Export to Excel")
        Host.runFor(1000)
        assertNull(shadowOf(Host.app).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())
    }
}
