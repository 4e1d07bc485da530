/*
 * Adds servers on the form against a server that offers two identity providers, one of them plain
 * user name and password, then picks one in the provider list the app opens after the save.
 * Picking the corporate provider stores it on the connection, selects the server and finishes the
 * form with the server's id. Picking user name and password keeps the form open at its credentials
 * step.
 */
package com.dorrivan.dorrivan.application.login.servers.oidc

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.login.servers.EditServerActivity
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class IdentityProvidersActivityTest {
    private val server = BiServer().apply {
        // The usernameandpassword entry comes with an empty name, yet the list captions it User
        // name and password, as pick checks.
        identityProviders += listOf("usernameandpassword" to "", "corp" to "Corporate sign-in")
        start()
    }

    @After
    fun stop() = server.shutdown()

    /** Adds a server on the form and returns the form with the provider list the app opened for it. */
    private fun addServer(name: String): Pair<EditServerActivity, IdentityProvidersActivity> {
        val form = Host.launch<EditServerActivity>(Intent(Host.app, EditServerActivity::class.java))
        form.findViewById<EditText>(R.id.server_name_edit).setText(name)
        form.findViewById<EditText>(R.id.server_url_edit).setText(server.url)
        form.findViewById<Button>(R.id.save_server_btn).performClick()
        // awaitNext takes its type from the Pair's second part, so it waits for the provider list
        // that the form starts.
        return form to awaitNext()
    }

    private fun IdentityProvidersActivity.pick(text: String) {
        val list = findViewById<RecyclerView>(R.id.provider_list)
        // Two rows are expected, one per provider; the wait lets the list load them first.
        Host.waitUntil { list.childCount == 2 }
        assertEquals(listOf("User name and password", "Corporate sign-in"), Host.visibleTexts(list))
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in Host.visibleTexts(it) }.performClick()
        assertTrue(isFinishing)
    }

    @Test
    fun chosenProviderIsSavedOnTheServerAndUserNameAndPasswordAsksForCredentials() {
        val (form, providers) = addServer("Corporate")
        providers.pick("Corporate sign-in")
        Host.returnResult(providers, form)
        assertTrue(form.isFinishing)
        // The connection is found by the name given to addServer.
        val saved = RealmHelper.persistentRealm.where(ServerConnection::class.java).equalTo("name", "Corporate").findFirst()!!
        assertEquals(listOf("corp", "Corporate sign-in"), listOf(saved.identityProvider?.id, saved.identityProvider?.name))
        assertTrue(saved.isUsingIdentityProvider())
        assertEquals(saved.id, shadowOf(form).resultIntent.getStringExtra(EditServerActivity.ARG_SERVER_ID))
        assertEquals(saved.id, defaultSettingsHelper.lastSelectedServer?.id)

        val (plainForm, plainProviders) = addServer("Plain")
        plainProviders.pick("User name and password")
        Host.returnResult(plainProviders, plainForm)
        // isShown needs the button and all its parents to be visible, so this waits for the
        // credentials step itself.
        assertFalse(plainForm.isFinishing)
        Host.waitUntil { plainForm.findViewById<View>(R.id.save_login_btn)?.isShown == true }
    }
}
