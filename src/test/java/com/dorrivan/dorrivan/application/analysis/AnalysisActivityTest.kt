/*
 * Drives an AnalysisActivity through its web view bridge. The test calls the methods the page
 * would call (DocumentReady, DocumentUpdated, ShowPageSelector, SaveDataURI) and reads back,
 * through lastJs, the last script the activity evaluated. Each check waits with Host.waitUntil
 * because the activity answers asynchronously. One test follows a tapped document through title,
 * tabs and page buttons; the other checks that data URIs from the page are written to the cache
 * and offered through a share chooser.
 */
package com.dorrivan.dorrivan.application.analysis

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.loginToMain
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class AnalysisActivityTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    /** J18: a document tapped in the Documents tab opens in the web view, with its title, tabs and pages. */
    @Test
    fun tappedDocumentOpensWithTitleTabsAndPages() {
        val main = loginToMain(server)
        tapText({ main.findViewById(R.id.main_container) }, "Shared")
        tapText({ main.findViewById(R.id.main_container) }, "Executive Dashboard")
        val analysis = awaitNext<AnalysisActivity>()
        val webView = analysis.webView
        // The page is loaded from the server's mobile/index.html before any document is shown.
        assertEquals(server.url + "mobile/index.html", shadowOf(webView).lastLoadedUrl)

        // The activity asks the page to show the tapped document by id only after the page reports
        // ready.
        webView.DocumentReady("")
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().ShowDocumentID('/Shared/Executive Dashboard.xv');" }
        val tabs = analysis.findViewById<TabLayout>(R.id.analysis_tabs)
        Host.waitUntil { analysis.title.toString() == "Executive Dashboard" && tabs.tabCount == 2 }

        // The page shows the document drilled into a region, with a third tab.
        webView.DocumentUpdated("""{"EnabledCommands":1,"InstanceId":"i2","FileName":"/Shared/Executive Dashboard.xv","Type":"2","IsDrilled":true,
            "Explanation":{"Title":"Executive Dashboard - Europe"},"Tabs":[{"Url":"u1","Id":"overview"},{"Url":"u2","Id":"details"},{"Url":"u3","Id":"map"}]}""")
        // The title comes from Explanation.Title, and the tab texts come from each tab's Id, as
        // the next asserts show.
        Host.waitUntil { analysis.title.toString() == "Executive Dashboard - Europe" }
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("overview", "details", "map"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(2)!!.select()
        // Selecting the third tab passes its Id, "map", to ChangeTab.
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().ChangeTab('map');" }

        // The page reports its pages from its own thread.
        val pages = Thread { webView.ShowPageSelector(1, 3) }.apply { start() }
        // join only ensures the call returned; the label may change later, so it is awaited.
        pages.join()
        Host.waitUntil { analysis.findViewById<TextView>(R.id.page_text).text.toString() == "Page 1 of 3" }
        assertEquals(View.VISIBLE, analysis.findViewById<View>(R.id.page_selector).visibility)
        // On page 1 of 3 there is no previous page, so that button is disabled.
        assertFalse(analysis.findViewById<Button>(R.id.previous_page_btn).isEnabled)
        analysis.findViewById<Button>(R.id.next_page_btn).performClick()
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().NextPage();" }
        // This time the call comes from the test's own thread; page 3 of 3 then disables the next
        // button.
        webView.ShowPageSelector(3, 3)
        Host.waitUntil { analysis.findViewById<TextView>(R.id.page_text).text.toString() == "Page 3 of 3" }
        assertFalse(analysis.findViewById<Button>(R.id.next_page_btn).isEnabled)
        analysis.findViewById<Button>(R.id.previous_page_btn).performClick()
        Host.waitUntil { webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().PreviousPage();" }
    }

    /** J22: a file the page hands over as a data URI is saved and offered to share. */
    @Test
    fun pageFileIsSavedAndShared() {
        val webView = openDocument(server).webView
        fun shared(data: String, fileName: String): Intent {
            // Calls SaveDataURI off the main thread, as the page would, and joins it. The chooser
            // may start later, hence the wait.
            Thread { webView.SaveDataURI(data, fileName) }.apply { start() }.join()
            Host.waitUntil { shadowOf(Host.app).peekNextStartedActivity() != null }
            val chooser = shadowOf(Host.app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the actual share intent in EXTRA_INTENT, which is returned for the
            // checks.
            @Suppress("DEPRECATION") return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }

        val csv = shared("data:text/csv;base64," + Base64.getEncoder().encodeToString("Region,Revenue\nEurope,100\n".toByteArray()), "export.csv")
        assertEquals("text/csv", csv.type)
        @Suppress("DEPRECATION") val uri = csv.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through the app's content provider, not as a file URI, and its given
        // name is the URI's last path segment.
        assertEquals("content://com.dorrivan.DORRIVANPlus.fileprovider", "${uri.scheme}://${uri.authority}")
        assertEquals("export.csv", uri.lastPathSegment)
        assertEquals("Region,Revenue\nEurope,100\n", File(Host.app.cacheDir, "files/export.csv").readText())

        // A data URI without base64 is percent-decoded, so "Hello%20world" is saved as "Hello
        // world", with type text/plain taken from the URI.
        val note = shared("data:text/plain,Hello%20world", "note.txt")
        assertEquals("text/plain", note.type)
        assertEquals("Hello world", File(Host.app.cacheDir, "files/note.txt").readText())
    }
}
