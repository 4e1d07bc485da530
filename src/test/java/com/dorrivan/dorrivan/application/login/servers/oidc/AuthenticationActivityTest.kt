package com.dorrivan.dorrivan.application.login.servers.oidc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.ServerIdentityProvider
import com.dorrivan.dorrivan.storeServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class AuthenticationActivityTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun identityProviderLoginShowsTheProvidersErrorLogsInAndLaterLogsInWithTheRefreshToken() {
        val connection = storeServer(server, username = null, password = null)
        RealmHelper.persistentRealm.executeTransaction {
            connection.identityProvider = it.createObject(ServerIdentityProvider::class.java).apply { id = "corp"; name = "Company login" }
        }
        val login = Host.launch<LoginActivity>(Intent(Host.app, LoginActivity::class.java))

        // The server does not offer the provider yet: its page sends the user back with an error.
        signInThroughProvider(login)
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unknown identity provider 'corp'", ShadowToast.getTextOfLatestToast())

        server.identityProviders += "corp" to "Company login"
        signInThroughProvider(login)
        assertTrue(awaitNext<Activity>() is MainActivity)
        assertTrue(server.requestLog.any { it.startsWith("POST /session/loginWithToken?providerid=corp&") })

        // The next automatic login uses the refresh token that this login returned.
        defaultSettingsHelper.autoLoginEnabled = true
        Host.launch<LoginActivity>(Intent(Host.app, LoginActivity::class.java))
        assertTrue(awaitNext<Activity>() is MainActivity)
        assertTrue(server.requestLog.any { it.startsWith("POST /session/loginWithRefreshToken?providerid=corp&") })
    }

    /**
     * Taps login, plays the browser for the provider's page (its redirect to the app comes back
     * to AuthenticationActivity as a new intent) and hands the result to the login screen.
     */
    private fun signInThroughProvider(login: LoginActivity) {
        login.findViewById<Button>(R.id.login_btn).performClick()
        Host.waitUntil { shadowOf(Host.app).peekNextStartedActivity() != null }
        val request = shadowOf(Host.app).nextStartedActivity
        val authentication = Robolectric.buildActivity(AuthenticationActivity::class.java, request).setup()
        val page = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page.dataString!!).build()).execute().use { it.header("Location")!! }
        authentication.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        // The result goes to the request that started the screen (its intent is now the redirect).
        shadowOf(login).receiveResult(request, shadowOf(authentication.get()).resultCode, shadowOf(authentication.get()).resultIntent)
    }
}
