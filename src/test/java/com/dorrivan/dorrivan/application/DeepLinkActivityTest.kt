/*
 * Runs three deep links against a local BiServer in sequence. A connection link must pass through
 * the login screen and server list into a server form filled in from the link's query. A vfs link
 * must open its document in AnalysisActivity after a login. A monitor link must reach the page as
 * a hyper-relate once the page reports that it is ready. Each step waits on Host for the next
 * started activity, so the activities are checked in the order the app starts them.
 */
package com.dorrivan.dorrivan.application

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.AnalysisActivity
import com.dorrivan.dorrivan.application.analysis.AnalysisWebView
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.login.servers.EditServerActivity
import com.dorrivan.dorrivan.application.login.servers.ServersActivity
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.storeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.BiServer
import standin.Host
import standin.HostRunner

/**
 * HostRunner drives the Host helper the test waits on.
 */
@RunWith(HostRunner::class)
class DeepLinkActivityTest {
    /**
     * Each test instance starts its own server, and stop() shuts it down after the test.
     */
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun linksOpenThePrefilledServerFormTheLinkedDocumentAndTheMonitorLinkAfterLogin() {
        // A connection link opens the server form, filled in from the link.
        open("dorrivan://connection/create?name=Sales%20server&server=${Uri.encode(server.url)}&language=de")
        // LoginActivity sees the deep-link intent and starts ServersActivity with the link, which
        // then opens EditServerActivity.
        awaitNext<LoginActivity>()
        awaitNext<ServersActivity>()
        val form = awaitNext<EditServerActivity>()
        // The percent-encoded name "Sales%20server" must appear decoded in the form.
        assertEquals("Sales server", form.findViewById<EditText>(R.id.server_name_edit).text.toString())
        assertEquals(server.url, form.findViewById<EditText>(R.id.server_url_edit).text.toString())
        // language=de must select the German entry.
        assertEquals("German", form.findViewById<TextView>(R.id.selected_language_title).text.toString())

        // A link whose path starts with vfs opens its document once logged in.
        storeServer(server)
        Host.launch<Activity>(Intent(Host.app, DeepLinkActivity::class.java)
            .putExtra("link", "${server.url}vfs/Shared/Sales/Sales%20Overview.xv"))
        // The title check expects the file name without its .xv extension and with %20 decoded.
        val analysis = loginToAnalysis()
        Host.waitUntil { analysis.title == "Sales Overview" }

        // A monitor link is handed to the page once it reports itself ready.
        val monitorLink = "dorrivan://monitor/Shared/Sales.xv?alert=7"
        open(monitorLink)
        // A new AnalysisActivity is started for this link, so the web view checked here is not the
        // one from the vfs step.
        val webView = loginToAnalysis().findViewById<AnalysisWebView>(R.id.web_view)
        // Calling DocumentReady stands in for the page reporting itself ready; with no document
        // id, the activity then hands over the hyper-relate extra.
        webView.DocumentReady("")
        // The wait ends as soon as the hyper-relate script has been evaluated, and the assertion
        // then checks the full call.
        Host.waitUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("ShowHyperrelateID") == true }
        assertEquals("Dorrivan.Mobile.DocumentViewer.Instance().ShowHyperrelateID('$monitorLink');",
            shadowOf(webView).lastEvaluatedJavascript)
    }

    private fun open(link: String) {
        Host.launch<Activity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun loginToAnalysis(): AnalysisActivity {
        // Each login goes through the button, then MainActivity, which starts AnalysisActivity.
        awaitNext<LoginActivity>().findViewById<Button>(R.id.login_btn).performClick()
        awaitNext<MainActivity>()
        return awaitNext()
    }
}
