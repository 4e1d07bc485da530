/*
 * Lets the user create or edit a stored server connection and then sends them to the right login
 * step for it. onCreate loads an existing ServerConnection from Realm when a server id extra is
 * given, then shows EditServerDetailsFragment prefilled from intent extras. When the details are
 * saved, the record is written to the persistent Realm, made the current UserSettings
 * configuration, and SessionManager.connect() is run. The identity providers it returns decide
 * what comes next: the credentials fragment, a preselected provider, or the provider picker
 * activity. Results from the language picker, provider picker and QR scanner return through
 * onActivityResult, and the server, isNewServer and selectedLanguage fields carry state between
 * these steps.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.Language
import com.dorrivan.dorrivan.application.login.servers.oidc.IdentityProvidersActivity
import com.dorrivan.dorrivan.extensions.replaceFragment
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.ServerConfiguration
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.StorageHelper
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.helpers.UserSettings
import com.dorrivan.dorrivan.networking.models.IdentityProvider
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import com.dorrivan.dorrivan.realmmodels.ServerIdentityProvider
import com.dorrivan.dorrivan.realmmodels.USERNAME_AND_PASSWORD_IDENTIFIER
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.realm.kotlin.createObject
import io.realm.kotlin.where
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.startActivityForResult

class EditServerActivity : AppCompatActivity(), AnkoLogger,
    EditServerDetailsFragment.EditServerDetailsListener,
    EditServerCredentialsFragment.EditServerCredentialsListener {

    /**
     * When true, saving credentials or a provider also stores this server as the last selected one
     * and returns its id to the caller; it is read from the select-server extra in onCreate.
     */
    var selectServer = false
    /**
     * Null until onCreate loads an existing record or onSaveServerDetails creates one; after a new
     * insert it holds the object passed to insert, not the managed copy.
     */
    var server: ServerConnection? = null
        private set
    private val compositeDisposable = CompositeDisposable()
    /**
     * Every read and write in this activity goes through this one Realm, and changes to its
     * managed objects are made inside executeTransaction.
     */
    private val realm = RealmHelper.persistentRealm

    /**
     * Starts true and is cleared only when onCreate gets a nonblank server id. It decides whether
     * the share menu appears, whether saving inserts or updates, and whether a failed connect
     * deletes the record.
     */
    internal var isNewServer = true
    var selectedLanguage: Language = Language.default
        set(value) {
            field = value
            // The safe call still updates the field when the layout has no such view; the new
            // language's title is shown right away.
            findViewById<TextView>(R.id.selected_language_title)?.text = value.title
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_server)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // A missing or blank id means a new server is being added.
        if (!intent.getStringExtra(ARG_SERVER_ID).isNullOrBlank()) {
            server = realm.where<ServerConnection>().equalTo(
                "id",
                intent.getStringExtra(ARG_SERVER_ID)
            ).findFirst()
            // An unknown language key falls back to the default language.
            selectedLanguage =
                Language.getLanguageForKey(server!!.languageKey)
                ?: Language.default
            isNewServer = false
            title = server?.name
        }

        // A language that comes with a deep link is the one the form shows and the one saved.
        intent.getStringExtra(ARG_LANGUAGE_KEY)?.let { Language.getLanguageForKey(it) }?.let { selectedLanguage = it }
        selectServer = intent.getBooleanExtra(ARG_SELECT_SERVER, false)
        // Every prefill value may be null, for example when the user opens the form to add a
        // server by hand.
        replaceFragment(
            EditServerDetailsFragment.newInstance(
                intent.getStringExtra(ARG_NAME),
                intent.getStringExtra(ARG_SERVER_URL),
                intent.getStringExtra(ARG_LANGUAGE_KEY),
                intent.getStringExtra(ARG_IDENTITYPROVIDER_ID_FROM_URL)
            ), findViewById<FrameLayout>(R.id.edit_server_container).id
        )
        // Paired with trackDisappearing in onStop.
        Tracking.Screens.EDIT_SERVER.trackAppearing()
    }

    override fun onStop() {
        super.onStop()
        Tracking.Screens.EDIT_SERVER.trackDisappearing()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a connect still in flight, so its callbacks do not run against a destroyed
        // activity.
        compositeDisposable.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Only an existing server gets the share menu, because a new one has no saved record to
        // turn into a QR code.
        if (!isNewServer)
            menuInflater.inflate(R.menu.edit_server_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.share_server) {
            // If the QR image or its saved file cannot be made, false is returned and nothing is
            // shown.
            val qrCode = server?.toQRCode() ?: return false
            val uri = StorageHelper.saveImageExternal(qrCode, "${server?.name}_qr") ?: return false

            val intentDefault = Intent(Intent.ACTION_VIEW).apply {
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A viewer reads the image from the data.
                setDataAndType(uri, "image/png")
            }

            // Sharing is offered as an extra initial choice in the chooser, next to viewing.
            val intentAlt = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "image/png"
            }

            val chooser = Intent.createChooser(intentDefault, server?.name).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intentAlt))
            }

            // When no app can handle the chooser, the user sees a general error toast and the
            // failure is logged.
            if (chooser.resolveActivity(packageManager) != null) {
                startActivity(chooser)
            } else {

                Toast.makeText(
                    this,
                    R.string.alert_view_general_error_text,
                    Toast.LENGTH_LONG
                ).show()

                error { "Can't open ACTION_VIEW intent" }
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Results are told apart by resultCode, not requestCode; each child activity returns its
        // own result constant.
        when (resultCode) {
            SelectLanguageActivity.RESULT_LANGUAGE_SELECTED -> {
                data?.getStringExtra(SelectLanguageActivity.ARG_LANGUAGE_KEY)?.let {
                    selectedLanguage = Language.getLanguageForKey(it) ?: Language.default
                }
            }

            IdentityProvidersActivity.RESULT_IDENTITY_PROVIDER_SELECTED -> {
                saveIdentityProvider(
                    data?.getSerializableExtra(IdentityProvidersActivity.EXTRA_SELECTED_IDENTITY_PROVIDER) as IdentityProvider
                )
            }

            // The scanned URI carries name, server, language and identityproviderid query
            // parameters, and any that are absent become null. A recognized language is applied at
            // once, and the details form is rebuilt with these values.
            QRScanActivity.RESULT_QR_SCANNED -> {
                val uri = data?.getParcelableExtra<Uri>(QRScanActivity.ARG_CONNECTION_URL)
                val name = uri?.getQueryParameter("name")
                val server = uri?.getQueryParameter("server")
                val languageKey = uri?.getQueryParameter("language")
                val identityProviderId =
                    uri?.getQueryParameter("identityproviderid")
                languageKey?.let { Language.getLanguageForKey(it) }?.let { selectedLanguage = it }

                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(
                    findViewById<FrameLayout>(R.id.edit_server_container).id,
                    EditServerDetailsFragment.newInstance(
                        name,
                        server,
                        languageKey,
                        identityProviderId
                    )
                )
                // Unlike a plain commit, this does not throw if the activity's state was already
                // saved when the result arrives.
                transaction.commitAllowingStateLoss()
            }
        }
    }


    /**
     * Runs after a failed connect, so a first save that could not reach the server leaves no
     * record behind. Edits to an existing server are kept. The record is found again by id because
     * insert leaves the passed object unmanaged.
     */
    private fun deleteInvalidServer(serverConnection: ServerConnection) {
      if (isNewServer){
          val serverToDelete =
              realm.where<ServerConnection>().equalTo("id", serverConnection.id).findFirst()

          realm.executeTransaction { serverToDelete?.deleteFromRealm() }
      }
    }


    override fun onSaveServerDetails(
        serverName: String,
        serverUrl: String,
        identityProviderFromUrl: String?
    ) {
        // A new server is built unmanaged and inserted. An existing one is already managed, so its
        // fields are changed inside a transaction.
        if (isNewServer) {
            val newServer = ServerConnection()
            newServer.name = serverName
            newServer.address = serverUrl
            newServer.languageKey = selectedLanguage.key
            realm.executeTransaction {

                it.insert(newServer)
            }
            server = newServer
        } else {

            realm.executeTransaction {
                server?.name = serverName
                server?.address = serverUrl
                server?.languageKey = selectedLanguage.key
            }
        }

        // The local copy lets the compiler smart-cast the mutable property.
        val serverConnection = server
        if (serverConnection != null) {

            // The configuration is set before connect() is called, and connect() takes no
            // arguments.
            UserSettings.serverConfiguration = ServerConfiguration(serverConnection)

            setSpinnerVisibility(true)

            SessionManager.connect()

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ serverInfo ->
                    val identityProviders = serverInfo.identityProviders
                    // Matches the provider id passed from a deep link or QR code. The result is
                    // null when no id was given or no provider matches.
                    val preselectedIdentityProvider: IdentityProvider? =
                        identityProviders?.find { identityProvider ->
                            identityProvider.id == identityProviderFromUrl
                        }

                    // Choice of next step. With no providers, or only the username-and-password
                    // one, the credentials form is shown. With other providers, a provider that
                    // matches the URL is saved straight away; otherwise the picker activity is
                    // started with the full list.
                    if (identityProviders.isNullOrEmpty()) {

                        //show default login with username & password
                        replaceFragment(
                            EditServerCredentialsFragment(),
                            findViewById<FrameLayout>(R.id.edit_server_container).id
                        )

                    } else if (identityProviders.size == 1
                        && identityProviders.first().id == USERNAME_AND_PASSWORD_IDENTIFIER
                    ) {


                        replaceFragment(
                            EditServerCredentialsFragment(),
                            findViewById<FrameLayout>(R.id.edit_server_container).id
                        )


                    } else {

                        preselectedIdentityProvider?.let { saveIdentityProvider(it) }
                            ?: run {
                                startActivityForResult<IdentityProvidersActivity>(
                                    REQUEST_IDENTITY_PROVIDER,
                                    IdentityProvidersActivity.EXTRA_IDENTITY_PROVIDERS to serverInfo.identityProviders
                                )
                            }
                    }


                    // The spinner is hidden whichever branch was taken.
                    setSpinnerVisibility(false)

                }, {
                    // On a failed connect the user gets a toast, the error is logged, and a newly
                    // added record is removed.
                    setSpinnerVisibility(false)
                    Toast.makeText(
                        this,
                        R.string.edit_server_view_controller_server_connect_alert,
                        Toast.LENGTH_LONG
                    ).show()

                    error { it.dorrivanError }

                    deleteInvalidServer(serverConnection)

                }).addTo(compositeDisposable)

        } else {
            // Reached only when no server object exists after the save step.
            replaceFragment(
                EditServerCredentialsFragment(),
                findViewById<FrameLayout>(R.id.edit_server_container).id
            )
        }

    }

    /**
     * Finishes even when there was no server to delete.
     */
    override fun onDeleteServer() {
        realm.executeTransaction {
            server?.deleteFromRealm()
        }
        finish()
    }

    /**
     * The credentials are stored first, then the server is optionally selected, and the activity
     * is closed.
     */
    override fun onSaveCredentials(username: String, password: String, autoLoginEnabled: Boolean) {
        saveUserNameAndPassword(username, password)
        defaultSettingsHelper.autoLoginEnabled = autoLoginEnabled
        if (selectServer) {
            selectEditedServer()
        }
        finish()
    }

    /**
     * Saving an empty login clears any stored username and password.
     */
    override fun onSaveEmptyLogin() {
        saveUserNameAndPassword(null, null)
        if (selectServer) {
            selectEditedServer()
        }
        finish()
    }

    /**
     * Returns early without a server. The managed copy is looked up by id, because the server
     * field may hold the unmanaged object from insert. The identity provider is cleared, so a
     * server keeps either credentials or a provider, not both.
     */
    private fun saveUserNameAndPassword(username: String?, password: String?) {

        val id = server?.id ?: return

        val serverConnection =
            realm.where(ServerConnection::class.java).equalTo("id", id).findFirst()

        realm.executeTransaction {
            serverConnection?.username = username
            serverConnection?.password = password
            serverConnection?.identityProvider = null
        }
    }

    /**
     * Does nothing when server is null; otherwise the result Intent carries the server id under
     * the same key used as input.
     */
    private fun selectEditedServer() {
        server?.let {
            defaultSettingsHelper.lastSelectedServer = it
            setResult(
                ServersActivity.RESULT_SERVER_SELECTED,
                Intent().apply { putExtra(ARG_SERVER_ID, it.id) })
            finish()
        }
    }

    private fun setSpinnerVisibility(isVisible: Boolean) {
        findViewById<FrameLayout>(R.id.edit_server_spinner).visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The username-and-password identifier only opens the credentials form. Any other provider is
     * stored as a new ServerIdentityProvider and attached to the server, and the credentials are
     * cleared. copyToRealmOrUpdate writes the server whether it is managed or the unmanaged object
     * from insert. The server is then selected and the activity closes, whatever selectServer
     * says.
     */
    private fun saveIdentityProvider(identityProvider: IdentityProvider) {
        if (identityProvider.id == USERNAME_AND_PASSWORD_IDENTIFIER) {
            //default login with username & password
            replaceFragment(
                EditServerCredentialsFragment(),
                findViewById<FrameLayout>(R.id.edit_server_container).id
            )


        } else {

            realm.executeTransaction { transactionRealm ->
                val identityProviderForServer =
                    transactionRealm.createObject<ServerIdentityProvider>().apply {
                        id = identityProvider.id
                        name = identityProvider.name
                    }

                server?.identityProvider = identityProviderForServer
                server?.username = null
                server?.password = null
                server?.let { transactionRealm.copyToRealmOrUpdate(it) }
            }
            selectEditedServer()
        }
    }


    /**
     * The chosen language comes back through onActivityResult.
     */
    override fun onLanguageClicked() {
        startActivityForResult<SelectLanguageActivity>(SelectLanguageActivity.REQUEST_LANGUAGE)
    }

    /**
     * The scanned connection URI comes back through onActivityResult.
     */
    override fun onAddServerFromQR() {
        startActivityForResult<QRScanActivity>(QRScanActivity.REQUEST_QR_SCAN)
    }

    companion object {
        /**
         * Request code used when the provider picker is started after a connect.
         */
        const val REQUEST_IDENTITY_PROVIDER: Int = 100
        const val ARG_IDENTITYPROVIDER_ID_FROM_URL = "identityproviderid_from_url"

        /**
         * Intent extra keys read in onCreate; the server id key is also used in the result
         * returned by selectEditedServer.
         */
        const val ARG_SERVER_URL = "server_url"
        const val ARG_NAME = "name"
        const val ARG_LANGUAGE_KEY = "language_key"
        const val ARG_SELECT_SERVER = "select_server"
        const val ARG_SERVER_ID = "server_id"
    }
}
