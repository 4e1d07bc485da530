package com.dorrivan.dorrivan

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import org.robolectric.Shadows.shadowOf
import standin.BiServer
import standin.Host

/** Stores a server pointing at the stand-in server and makes it the last selected one. */
fun storeServer(server: BiServer, username: String? = "alice", password: String? = "secret"): ServerConnection {
    val connection = ServerConnection().apply {
        name = "Stand-in"
        address = server.url
        this.username = username
        this.password = password
    }
    RealmHelper.persistentRealm.executeTransaction { it.insert(connection) }
    defaultSettingsHelper.lastSelectedServer = connection
    defaultSettingsHelper.autoLoginEnabled = false
    return connection
}

/** Waits until the app has started another activity, then launches it. */
fun <T : Activity> awaitNext(): T {
    Host.waitUntil { shadowOf(Host.app).peekNextStartedActivity() != null }
    return Host.next()!!
}

/** Logs in to a stored stand-in server through the login screen and returns the main screen. */
fun loginToMain(server: BiServer): MainActivity {
    storeServer(server)
    val login = Host.launch<LoginActivity>(Intent(Host.app, LoginActivity::class.java))
    login.findViewById<Button>(R.id.login_btn).performClick()
    return awaitNext()
}
