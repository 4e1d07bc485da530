/*
 * Logs in to the main screen, has the server expire its sessions, then runs SessionManager's
 * session check at once instead of waiting for its timer. The check must call GET
 * /session/isValid, finish the main screen and open LoginActivity.
 */
package com.dorrivan.dorrivan.application.login

import android.app.Activity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.loginToMain
import java.util.TimerTask
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class SessionExpiryTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun anExpiredSessionTakesTheUserBackToTheLogin() {
        val main = loginToMain(server)
        server.expireSessions()

        // The check the timer schedules two minutes after the login, run now.
        val task = Class.forName("com.dorrivan.dorrivan.helpers.SessionManager")
            .getDeclaredField("validateSessionTimerTask").apply { isAccessible = true }.get(null) as TimerTask
        // get(null) reads a static field, so the login must already have scheduled the task.
        task.run()

        assertTrue(awaitNext<Activity>() is LoginActivity)
        assertTrue(main.isFinishing)
        assertTrue(server.requestLog.contains("GET /session/isValid"))
    }
}
