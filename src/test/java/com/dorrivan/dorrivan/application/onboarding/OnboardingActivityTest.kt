/*
 * Drives the onboarding screen's try-demo button against a BiServer whose locator can be switched
 * to fail, on one activity instance. The failed attempt must show a toast and leave both
 * onboarding buttons visible so the user can try again. The successful attempt must open
 * MainActivity, finish onboarding, store the device id as the session user name and show "Shared".
 */
package com.dorrivan.dorrivan.application.onboarding

import android.content.Intent
import android.view.View
import android.widget.Button
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.About
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class OnboardingActivityTest {
    /**
     * Started when the test instance is built and shut down in stop after the test.
     */
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun tryDemoLogsInToTheLocatedServerOrShowsTheLocatorFailure() {
        val onboarding = Host.launch<OnboardingActivity>(Intent(Host.app, OnboardingActivity::class.java))
        val tryDemo = onboarding.findViewById<Button>(R.id.try_demo_btn)

        server.locatorFails = true
        tryDemo.performClick()
        // The locator call completes asynchronously, so the toast is read only once one exists.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The demo server locator is not available", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, tryDemo.visibility)
        assertEquals(View.VISIBLE, onboarding.findViewById<Button>(R.id.setup_server_btn).visibility)

        server.locatorFails = false
        // The same button is clicked again, so a failed attempt must not disable it.
        tryDemo.performClick()
        val main = awaitNext<MainActivity>()
        assertTrue(onboarding.isFinishing)
        val deviceId = defaultSettingsHelper.deviceId
        // The demo login stores the device id, not a typed name, as the About user name.
        assertEquals(deviceId, RealmHelper.sessionRealm.where(About::class.java).findFirst()?.userName)
        Host.waitUntil { "Shared" in Host.visibleTexts(main.window.decorView) }
        // The locator must have been asked with this exact GET URL, query included.
        assertTrue(server.requestLog.contains("GET http://locator.example/DemoServer.ashx?version=2019"))
    }
}
