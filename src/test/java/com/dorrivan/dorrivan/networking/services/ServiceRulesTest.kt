/*
 * Runs SessionManager, the document and visual services and the criteria hierarchy screen against
 * a BiServer whose requestLog holds entries such as "POST /session/connect". reset points
 * UserSettings at that server with language "w1" and clears the session. stop ends any active
 * session before shutting the server down. Rx results are collected through await, so a failure
 * comes back as a Result instead of being thrown.
 */
package com.dorrivan.dorrivan.networking.services

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.hierarchy.CriteriaHierarchyActivity
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.CriteriaSelectionManager
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.ServerConfiguration
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.UserSettings
import com.dorrivan.dorrivan.realmmodels.About
import com.dorrivan.dorrivan.realmmodels.File
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.realm.kotlin.where
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class ServiceRulesTest {
    private val server = BiServer().apply { start() }

    @Before
    fun reset() {
        SessionManager.serverInfo = null
        SessionManager.authenticationResult = null
        UserSettings.serverConfiguration = ServerConfiguration(server.url, "w1")
    }

    @After
    fun stop() {
        SessionManager.setHasActiveSession(false)
        server.shutdown()
    }

    /**
     * Either callback sets result; waitUntil returns once it is set, so the final non-null
     * assertion holds unless the wait itself gives up.
     */
    private fun <T> await(single: Single<T>): Result<T> {
        var result: Result<T>? = null
        single.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        Host.waitUntil { result != null }
        return result!!
    }

    @Test
    fun loginUsesTheConnectKeyElseTheLogonChallenge() {
        await(SessionManager.login("alice", "secret", "de")).getOrThrow()
        // With the server's default key parameters, login needs only connect then login, and no
        // authentication token is stored.
        assertEquals(listOf("POST /session/connect", "POST /session/login"), server.requestLog)
        assertNull(SessionManager.authenticationResult)
        assertEquals("alice", RealmHelper.sessionRealm.where<About>().findFirst()?.userName)

        server.requestLog.clear()
        // Without password key parameters the logon challenge is used, which adds
        // GetLogonChallenge and authenticate between connect and login and stores a token.
        server.usePasswordKeyParams = false
        val result = await(SessionManager.login("bob", "builder", "w1")).getOrThrow()
        assertEquals(listOf("POST /session/connect", "GET /session/GetLogonChallenge", "POST /session/authenticate", "POST /session/login"), server.requestLog)
        assertNotNull(SessionManager.authenticationResult?.token)
        assertEquals(result.sessionId, SessionManager.serverInfo?.sessionId)
        // A second login replaces the About row instead of adding one, so only "bob" remains.
        assertEquals(listOf("bob"), RealmHelper.sessionRealm.where<About>().findAll().map { it.userName })

        // A refused login fails the Single, and dorrivanError shows the server's message.
        val refused = await(SessionManager.login("bob", "wrong", "w1")).exceptionOrNull()!!
        assertEquals("The user name or password is incorrect", refused.dorrivanError)
    }

    @Test
    fun refreshReplacesTheStoredTreeAndStartupDocument() {
        await(SessionManager.login("alice", "secret", "w1")).getOrThrow()
        val realm = RealmHelper.sessionRealm
        // A File that the server does not list, used to show that refresh replaces the stored tree
        // and does not merge into it.
        realm.executeTransaction { it.insertOrUpdate(File().apply { id = "gone"; serverId = "/Shared/Gone.xv" }) }
        server.addDocument("/Shared/", "Forecast")
        // The Completable is turned into a Single only so await can wait on it.
        await(DocumentsService().setStartup("/Shared/Sales.xv").toSingleDefault(Unit)).getOrThrow()

        val documents = await(DocumentsService().refresh()).getOrThrow()
        val stored = realm.where<File>().findAll()
        // The stored ids must equal the flattened refreshed folders in order, so "gone" is removed
        // and "Forecast" is added.
        assertEquals(documents.folders.flatMap { File.filesFromVfsItems(it, null) }.map { it.id }, stored.map { it.id })
        assertEquals("/Shared/", stored.single { it.serverId == "/Shared/Forecast.xv" }.parent?.serverId)
        // The startup document set on the server is copied into the local settings by refresh.
        assertEquals("/Shared/Sales.xv", defaultSettingsHelper.startUpDocumentId)
    }

    @Test
    fun downloadsAreNamedFromTheBase64HeaderWithTheirExtension() {
        // A separate MockWebServer so each download's response and headers can be scripted.
        val web = MockWebServer().apply { start() }
        UserSettings.serverConfiguration = ServerConfiguration(web.url("/").toString(), "w1")
        // Queues a body and, when a name is given, a Base64 downloadFilename header, then checks
        // that the saved file under cacheDir/files holds that body and returns its name.
        fun saved(name: String?, download: () -> Maybe<Uri>): String {
            web.enqueue(MockResponse().setBody("data of $name")
                .apply { name?.let { setHeader("downloadFilename", Base64.getEncoder().encodeToString(it.toByteArray())) } })
            val file = await(download().toSingle()).getOrThrow().lastPathSegment!!
            assertEquals("data of $name", java.io.File(Host.app.cacheDir, "files/$file").readText())
            return file
        }
        val documents = DocumentService()

        // Only the last segment after either kind of slash is kept, the umlaut survives, and
        // ".xlsx" is appended.
        assertEquals("Q3 Übersicht.xlsx", saved("exports\\2025/Q3 Übersicht") { documents.exportDocumentAsExcel() })
        // A name that already has the extension does not get it twice.
        assertEquals("Q3.xlsx", saved("Q3.xlsx") { documents.exportDocumentAsExcel() })
        assertEquals("analysis.xlsx", saved(null) { documents.exportDocumentAsExcel() })
        // ".." is not used as a name, so the PDF export falls back to "analysis.pdf" as if no
        // header were sent.
        assertEquals("analysis.pdf", saved("..") { documents.exportAsPdf("phone") })
        assertEquals("report.pdf", saved(null) { documents.documentReportAsPdf() })
        // Visual exports follow the same rule: the last segment plus ".xlsx", and "object.xlsx"
        // when no header is sent.
        assertEquals("Sales.xlsx", saved("visuals/Sales") { VisualService().excelExport("chart1") })
        assertEquals("Sales.xlsx", saved("Sales.xlsx") { VisualService().excelExport("chart1") })
        assertEquals("object.xlsx", saved(null) { VisualService().excelExport("chart1") })
        web.shutdown()
    }

    @Test
    fun criteriaSelectionsSendTheChangedSetsForMultiAndSingleSelect() {
        await(SessionManager.login("alice", "secret", "w1")).getOrThrow()
        // Clears selections left by earlier tests so the expected id lists start from nothing.
        CriteriaSelectionManager.reset()
        // Launches the hierarchy screen for one hierarchy and item, in multi or single select
        // mode.
        fun open(hierarchy: String, item: Int, single: Boolean = false) = Host.launch<CriteriaHierarchyActivity>(
            Intent(Host.app, CriteriaHierarchyActivity::class.java).putExtra(CriteriaHierarchyActivity.INTENT_HIERARCHY_ID, hierarchy)
                .putExtra(CriteriaHierarchyActivity.INTENT_ITEM_ID, item).putExtra(CriteriaHierarchyActivity.INTENT_SINGLE_SELECT, single))
        // Depth-first search for a TextView whose text matches exactly.
        fun find(root: View, text: String): View? = when {
            root is TextView && root.text.toString() == text -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
            else -> null
        }
        // Each caption is awaited because the rows load asynchronously; the click goes to the
        // caption's parent, the row.
        fun CriteriaHierarchyActivity.tap(vararg captions: String) = captions.forEach { caption ->
            Host.waitUntil { find(window.decorView, caption) != null }
            (find(window.decorView, caption)!!.parent as View).performClick()
        }
        // Presses apply, waits for the screen to finish, and returns the ids the server last
        // recorded for this hierarchy.
        fun CriteriaHierarchyActivity.applied(): List<Int> {
            findViewById<View>(R.id.fab_apply).performClick()
            Host.waitUntil { isFinishing }
            return server.lastCriteria!!.selected(intent.getStringExtra(CriteriaHierarchyActivity.INTENT_HIERARCHY_ID)!!)
        }

        // Multi select: a second tap on a new choice drops it; a tap on a stored one deselects it.
        assertEquals(listOf(21), open("Region", 2).apply { tap("United States", "Canada", "Canada") }.applied())
        // Selections persist between visits: the first visit stored 21, so here United States
        // removes 21 and Mexico alone gives 23.
        assertEquals(listOf(23), open("Region", 2).apply { tap("United States", "Mexico") }.applied())
        // Single select: the last choice replaces the selection; taking it back clears the selection.
        assertEquals(listOf(112), open("Product", 101, single = true).apply { tap("Mountain Bikes", "Road Bikes") }.applied())
        // A double tap on Touring Bikes also clears the 112 stored by the previous visit, so an
        // empty list is sent.
        assertEquals(emptyList<Int>(), open("Product", 101, single = true).apply { tap("Touring Bikes", "Touring Bikes") }.applied())

        // Leaving with no change left sends no selection.
        open("Region", 2).apply { tap("Mexico", "Mexico") }.onBackPressed()
        // Another request after the back press, before the count is read.
        await(DocumentsService().refresh()).getOrThrow()
        // Four, one per applied() call; the back press with no net change and the refresh send no
        // selection.
        assertEquals(4, server.requestLog.count { it.startsWith("POST /criteria/setSelection") })
    }
}
