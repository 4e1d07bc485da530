/*
 * Feeds two Firebase push messages and a new token into DorrivanMessagingService after a login to
 * a local BiServer. It checks that the second message replaces the first notification under id 0,
 * and that its channel and immutable content intent are set up. It then follows the tap into
 * MainActivity and on to AnalysisActivity with the document id derived from the link. The token
 * step checks that the token is stored in settings and eventually registered with the server.
 */
package com.dorrivan.dorrivan.application

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.dorrivan.dorrivan.application.analysis.AnalysisActivity
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.loginToMain
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class DorrivanMessagingServiceTest {
    /**
     * Each test instance starts its own server, and stop() shuts it down afterwards.
     */
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun pushMessageNotifiesWithThePayloadAndNewTokenReachesTheServer() {
        // The login comes first, so the app has a session with the server that the new token is
        // later sent to.
        loginToMain(server)
        val service = Robolectric.buildService(DorrivanMessagingService::class.java).create().get()

        // A second message arrives before the first notification is tapped, and replaces it.
        service.onMessageReceived(message("m-1", "dorrivan://vfs/Personal/My KPIs.xv", "KPIs changed"))
        // Both messages end up under notification id 0, so only the second one's title remains.
        service.onMessageReceived(message("m-2", "dorrivan://vfs/Shared/Sales.xv", "Sales updated"))

        val manager = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("Sales updated", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New figures for March", notification.extras.getString(Notification.EXTRA_TEXT))
        // The messages' default priority gives the channel the default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("Default").importance)
        // The tap opens the main screen with the newer message's payload, which opens its document.
        // Targeting Android 12 and later, a PendingIntent must say whether it is mutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
        // savedIntent is the Intent wrapped by the PendingIntent, which lets the test read its
        // component and extras.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // The serverId from the message payload must be carried on the tap intent.
        assertEquals("standin", tap.getStringExtra("serverId"))
        Host.launch<MainActivity>(tap)
        val analysis = awaitNext<Activity>()
        assertEquals(AnalysisActivity::class.java, analysis.javaClass)
        assertEquals("vfs://Shared/Sales.xv", analysis.intent.getStringExtra(AnalysisActivity.ARG_DOCUMENT_ID))

        service.onNewToken("token-2")
        // The token must be stored synchronously, while reaching the server is awaited.
        assertEquals("token-2", defaultSettingsHelper.notificationToken)
        // The list must contain only token-2, so the server must receive exactly one registration.
        Host.waitUntil { server.notificationTokens == listOf("token-2") }
    }

    /**
     * The bundle carries the message id, the link and serverId data, and notification title, body
     * and priority keys in the form RemoteMessage reads.
     */
    private fun message(id: String, link: String, title: String) = RemoteMessage(Bundle().apply {
        putString("google.message_id", id)
        putString("link", link)
        putString("serverId", "standin")
        putString("gcm.n.e", "1")
        putString("gcm.notification.title", title)
        putString("gcm.notification.body", "New figures for March")
        putString("gcm.n.notification_priority", NotificationCompat.PRIORITY_DEFAULT.toString())
    })
}
