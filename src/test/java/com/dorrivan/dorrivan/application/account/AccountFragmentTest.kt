/*
 * Logs in to a BiServer, opens the account tab and checks what the tab shows and what its buttons
 * do. accountTab starts each round from a fresh login, and logouts counts the logout requests in
 * the server's log, so each ended session must raise that count by one. The last round stops the
 * server first, so the logout call fails.
 */
package com.dorrivan.dorrivan.application.account

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.login.servers.ServersActivity
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.loginToMain
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class AccountFragmentTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    private fun accountTab(): MainActivity = loginToMain(server).also { main ->
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_account
        // The tab's views may not exist yet right after the selection, so the wait keeps
        // findViewById from returning null.
        Host.waitUntil { main.findViewById<View>(R.id.log_out) != null }
    }

    private fun logouts() = server.requestLog.count { it == "POST /session/logout" }

    @Test
    fun accountShowsTheServerAboutLogsOutAndChangesServer() {
        var main = accountTab()
        assertEquals("Stand-in", main.findViewById<TextView>(R.id.server_name).text.toString())
        assertEquals(server.url, main.findViewById<TextView>(R.id.server_url).text.toString())

        // About lists what the server told about the login.
        main.findViewById<View>(R.id.about_container).performClick()
        val list = awaitNext<AboutActivity>().findViewById<RecyclerView>(R.id.about_list)
        Host.waitUntil { list.childCount == 6 }
        val about = (0 until 6).map { list.getChildAt(it).findViewById<TextView>(R.id.view_about_subtitle).text.toString() }
        // Rows 0, 1, 3 and 4 hold fixed values from the server. Row 2 is only required to be
        // non-blank, and row 5 is not checked.
        assertEquals(listOf("alice", "Designer"), about.take(2))
        assertEquals(listOf("2025.1.0", "3.2"), about.subList(3, 5))
        assertTrue(about[2].isNotBlank())

        main.findViewById<View>(R.id.log_out).performClick()
        assertTrue(awaitNext<Activity>() is LoginActivity)
        assertTrue(main.isFinishing)
        // The logout request may land after the screen change, so the count is polled rather than
        // read once.
        Host.waitUntil { logouts() == 1 }

        // Changing the server ends the session too, and the login opens the server list.
        main = accountTab()
        main.findViewById<View>(R.id.change_server_btn).performClick()
        assertTrue(awaitNext<Activity>() is LoginActivity)
        assertTrue(main.isFinishing)
        assertTrue(awaitNext<Activity>() is ServersActivity)
        Host.waitUntil { logouts() == 2 }

        // With no network the logout call fails; the app goes on to the login, and does not crash
        // when the failure arrives.
        main = accountTab()
        server.shutdown()
        main.findViewById<View>(R.id.log_out).performClick()
        assertTrue(awaitNext<Activity>() is LoginActivity)
        // Keeps the host running so the failed request's callback is delivered while the test is
        // still alive to see a crash.
        Host.runFor(1000)
    }
}
