/*
 * Logs in to the server stored as defaultSettingsHelper.lastSelectedServer, which onResume shows
 * and ServersActivity can change. login sets UserSettings.serverConfiguration first and then takes
 * one of three paths: a username and password login, a refresh-token login, or a connect followed
 * by AuthenticationActivity, whose code and state come back through onActivityResult. Each
 * resulting Single goes through startLogin, which shows the spinner and observes on the main
 * thread. On success it opens MainActivity with the launch extras and finishes; on failure it
 * restores the button and shows the error. All subscriptions sit in compositeDisposable, which
 * onDestroy clears.
 */
package com.dorrivan.dorrivan.application.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.DeepLinkActivity
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment
import com.dorrivan.dorrivan.application.login.servers.ServersActivity
import com.dorrivan.dorrivan.application.login.servers.oidc.AuthenticationActivity
import com.dorrivan.dorrivan.application.main.MainActivity
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.ServerConfiguration
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.helpers.UserSettings
import com.dorrivan.dorrivan.networking.models.IdentityProvider
import com.dorrivan.dorrivan.networking.models.LoginResult
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Shows the last selected server and logs in to it with its stored credentials, the two fields
 * shown here, or its identity provider.
 */
class LoginActivity : AppCompatActivity(), AnkoLogger {

    companion object {
        /**
         * REQUEST_AUTHENTICATION is the request code for AuthenticationActivity; ARG_CHANGE_SERVER
         * is a boolean extra that opens the server list on the first creation.
         */
        const val REQUEST_AUTHENTICATION = 200
        const val ARG_CHANGE_SERVER = "change_server"
    }

    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<Button>(R.id.select_server_btn).setOnClickListener {
            // Of the server-list results, only a demo server is handled in onActivityResult; other
            // choices reach the screen when onResume reads lastSelectedServer again.
            startActivityForResult<ServersActivity>(ServersActivity.REQUEST_SERVER)
        }
        findViewById<Button>(R.id.login_btn).setOnClickListener {
            // With no stored server nothing happens; showServer also disables the button in that
            // case.
            defaultSettingsHelper.lastSelectedServer?.let { login(it, false) }
        }

        if (DeepLinkActivity.hasDeepLinkIntent(intent)) {
            // A connection link opens the server form through the server list, once.
            DeepLinkActivity.removeDeepLinkFlag(intent)
            startActivityForResult<ServersActivity>(ServersActivity.REQUEST_SERVER,
                ServersActivity.ARG_DEEP_LINK to DeepLinkActivity.getDeepLinkUri(intent))
        } else if (savedInstanceState == null && intent.getBooleanExtra(ARG_CHANGE_SERVER, false)) {
            startActivityForResult<ServersActivity>(ServersActivity.REQUEST_SERVER)
        } else if (savedInstanceState == null && defaultSettingsHelper.autoLoginEnabled) {
            // Passing true is what allows the stored refresh token to be used.
            defaultSettingsHelper.lastSelectedServer?.let { login(it, true) }
        }

        Tracking.Screens.LOGIN.trackAppearing()
    }

    override fun onResume() {
        super.onResume()
        // This runs again after returning from the server list, so a newly selected server shows
        // at once.
        showServer(defaultSettingsHelper.lastSelectedServer)
    }

    override fun onStop() {
        super.onStop()
        Tracking.Screens.LOGIN.trackDisappearing()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == ServersActivity.REQUEST_SERVER && resultCode == ServersActivity.RESULT_DEMO_SERVER_SELECTED ->
                data?.getStringExtra(ServersActivity.ARG_DEMO_SERVER_URL)?.let {
                    startLogin(SessionManager.demoLogin(it))
                }

            requestCode == REQUEST_AUTHENTICATION && resultCode == AuthenticationActivity.RESULT_AUTH_SUCCESS -> {
                // All three extras must be present; if any is missing, no login starts.
                val providerId = data?.getStringExtra(AuthenticationActivity.EXTRA_PROVIDER_ID) ?: return
                val code = data.getStringExtra(AuthenticationActivity.EXTRA_CODE) ?: return
                val state = data.getStringExtra(AuthenticationActivity.EXTRA_STATE) ?: return
                startLogin(keepingRefreshToken(SessionManager.loginWithCode(providerId, code, state)))
            }

            // Any other authentication result, such as a cancel or a failure, hides the spinner
            // and shows a message if one was given.
            requestCode == REQUEST_AUTHENTICATION -> {
                setIsLoggingIn(false)
                data?.getStringExtra(AuthenticationActivity.EXTRA_ERROR_MESSAGE)?.let {
                    Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showServer(server: ServerConnection?) {
        findViewById<TextView>(R.id.login_server_name).text = server?.name ?: getString(R.string.login_view_controller_no_server)
        findViewById<TextView>(R.id.login_server_address).text = server?.address
        // The button is enabled only when a server exists.
        findViewById<Button>(R.id.login_btn).isEnabled = server != null
        // A server saved without a login asks for one here.
        val asksForCredentials = server != null && server.username == null && !server.isUsingIdentityProvider()
        findViewById<View>(R.id.login_credentials).visibility = if (asksForCredentials) View.VISIBLE else View.GONE
    }

    private fun login(server: ServerConnection, isAutoLogin: Boolean) {
        // The configuration is set before any of the SessionManager calls below.
        UserSettings.serverConfiguration = ServerConfiguration(server)
        val provider = server.identityProvider

        // The password path is also taken when the server is flagged for an identity provider but
        // has none stored.
        if (!server.isUsingIdentityProvider() || provider == null) {
            // Stored values take precedence; the typed text is used only when the stored value is
            // null.
            val username = server.username ?: findViewById<EditText>(R.id.login_username_edit).text.toString()
            val password = server.password ?: findViewById<EditText>(R.id.login_password_edit).text.toString()
            startLogin(SessionManager.login(username, password, server.languageKey))
        } else if (isAutoLogin && provider.refreshToken != null) {
            startLogin(keepingRefreshToken(SessionManager.loginWithRefreshToken(provider.id ?: "", provider.refreshToken ?: "", provider.state ?: "")))
        } else {
            // The provider page needs a connected session, and its answer comes back as a result.
            setIsLoggingIn(true)
            SessionManager.connect()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    startActivityForResult<AuthenticationActivity>(REQUEST_AUTHENTICATION,
                        AuthenticationActivity.EXTRA_IDENTITY_PROVIDER to IdentityProvider(provider.id ?: "", provider.name))
                }, { showError(it) }).addTo(compositeDisposable)
        }
    }

    private fun startLogin(login: Single<LoginResult>) {
        // The spinner replaces the button until didLogin or showError runs.
        setIsLoggingIn(true)
        login.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ didLogin() }, { showError(it) })
            .addTo(compositeDisposable)
    }

    /**
     * The refresh token of a login through the identity provider is kept for the next automatic
     * login.
     */
    private fun keepingRefreshToken(login: Single<LoginResult>): Single<LoginResult> = login.doOnSuccess { loginResult ->
        defaultSettingsHelper.lastSelectedServer?.identityProvider?.let { provider ->
            RealmHelper.persistentRealm.executeTransaction { provider.refreshToken = loginResult.refreshToken }
        }
    }

    private fun didLogin() {
        // The file-to-load, hyper-relate and deep-link server id extras are forwarded from this
        // intent, and each is null when absent.
        startActivity<MainActivity>(
            BrowseFilesFragment.ARG_FILE_TO_LOAD_EXTRA to intent.getStringExtra(BrowseFilesFragment.ARG_FILE_TO_LOAD_EXTRA),
            BrowseFilesFragment.ARG_HYPER_RELATE_EXTRA to intent.getStringExtra(BrowseFilesFragment.ARG_HYPER_RELATE_EXTRA),
            DeepLinkActivity.DEEP_LINK_SERVER_ID to intent.getStringExtra(DeepLinkActivity.DEEP_LINK_SERVER_ID)
        )
        // Finishing removes the login screen, so going back does not return to it.
        finish()
    }

    private fun showError(error: Throwable) {
        // The button comes back so the user can retry.
        setIsLoggingIn(false)
        Toast.makeText(this, error.dorrivanError, Toast.LENGTH_LONG).show()
    }

    private fun setIsLoggingIn(isLoggingIn: Boolean) {
        findViewById<Button>(R.id.login_btn).visibility = if (isLoggingIn) View.GONE else View.VISIBLE
        findViewById<ProgressBar>(R.id.login_spinner).visibility = if (isLoggingIn) View.VISIBLE else View.GONE
    }
}
