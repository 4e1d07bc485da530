/*
 * Checks the server list opened from the login screen. Two inserted connections are listed by name
 * with their addresses, ahead of a demo server entry and a settings section whose auto-login
 * switch writes the shared setting. Tapping a row finishes the list, and its result, handed back
 * to the login screen, changes the server name shown there. The login screen is built through an
 * ActivityController so it can be stopped while the list is on top and restarted afterwards.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class ServersActivityTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun listShowsStoredServersByNameTheDemoServerAndAutoLoginAndPicksOne() {
        val zulu = ServerConnection().apply { name = "Zulu"; address = server.url }
        RealmHelper.persistentRealm.executeTransaction {
            // Alpha is inserted after Zulu, so its first place in the list comes from sorting by
            // name.
            it.insert(zulu)
            it.insert(ServerConnection().apply { name = "Alpha"; address = "http://alpha.example/" })
        }
        defaultSettingsHelper.lastSelectedServer = zulu
        defaultSettingsHelper.autoLoginEnabled = false
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java, Intent(Host.app, LoginActivity::class.java)).setup()
        val login = loginScreen.get()
        assertEquals("Zulu", login.findViewById<TextView>(R.id.login_server_name).text)

        login.findViewById<Button>(R.id.select_server_btn).performClick()
        // The login screen is stopped as it would be under the list, and it is restarted and
        // resumed only after the result is handed back.
        loginScreen.pause().stop()
        val servers = Host.next<ServersActivity>()!!
        val list = servers.findViewById<RecyclerView>(R.id.server_list)
        Host.waitUntil { "Demo server" in Host.visibleTexts(list) }
        // Each server row gives its name and then its address; the demo server entry carries the
        // started server's url.
        assertEquals(listOf("Alpha", "http://alpha.example/", "Zulu", server.url, "Demo server", server.url, "Settings"),
            Host.visibleTexts(list).take(7))

        // The settings sit at the end of the adapter; scrolling there lets RecyclerView bind the
        // switch row so that findViewById can reach it.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Host.waitUntil { list.findViewById<SwitchCompat>(R.id.setting_switch) != null }
        val autoLogin = list.findViewById<SwitchCompat>(R.id.setting_switch)
        assertEquals("Log in automatically", autoLogin.text)
        assertFalse(autoLogin.isChecked)
        autoLogin.performClick()
        assertTrue(defaultSettingsHelper.autoLoginEnabled)

        list.scrollToPosition(0)
        Host.waitUntil { "Alpha" in Host.visibleTexts(list) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Alpha" in Host.visibleTexts(it) }.performClick()
        assertTrue(servers.isFinishing)
        Host.returnResult(servers, login)
        loginScreen.restart().resume()
        assertEquals("Alpha", login.findViewById<TextView>(R.id.login_server_name).text)
    }
}
