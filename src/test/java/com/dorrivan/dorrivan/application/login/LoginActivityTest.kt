/*
 * Drives the login screen with a connection saved by storeServer. Without stored credentials the
 * screen shows its credential fields. A wrong password leaves the screen open with an error toast
 * and starts nothing, and the right password starts MainActivity and finishes the login screen. A
 * second launch, after the connection is stored again with storeServer's defaults and auto-login
 * is turned on, must reach MainActivity without a tap.
 */
package com.dorrivan.dorrivan.application.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.storeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class LoginActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started server,
     * which stop shuts down afterwards.
     */
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun passwordLoginAsksForMissingCredentialsRejectsWrongOnesAndLogsInAutomatically() {
        // A server saved with an empty login asks for one on the login screen.
        storeServer(server, username = null, password = null)
        val login = Host.launch<LoginActivity>(Intent(Host.app, LoginActivity::class.java))
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_credentials).visibility)
        login.findViewById<EditText>(R.id.login_username_edit).setText("alice")
        login.findViewById<EditText>(R.id.login_password_edit).setText("wrong")
        login.findViewById<Button>(R.id.login_btn).performClick()
        // The answer to the login arrives asynchronously, so the test polls for the toast before
        // reading it.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The user name or password is incorrect", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        // An empty queue of started activities shows that the failed login opened nothing.
        assertNull(shadowOf(Host.app).peekNextStartedActivity())

        login.findViewById<EditText>(R.id.login_password_edit).setText("secret")
        login.findViewById<Button>(R.id.login_btn).performClick()
        assertTrue(awaitNext<Activity>() is MainActivity)
        assertTrue(login.isFinishing)

        // With auto-login on, the stored credentials log in without a tap.
        storeServer(server)
        defaultSettingsHelper.autoLoginEnabled = true
        Host.launch<LoginActivity>(Intent(Host.app, LoginActivity::class.java))
        assertTrue(awaitNext<Activity>() is MainActivity)
    }
}
