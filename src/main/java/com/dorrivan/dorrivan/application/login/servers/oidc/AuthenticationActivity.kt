/*
 * Runs the browser half of an OpenID Connect login. onCreate opens the provider's URI in a Custom
 * Tab. When the redirect comes back, onNewIntent reads its code and state query parameters, stores
 * them in Realm on the last selected server and returns them as result extras. If the user comes
 * back to this activity without a redirect, onResume reports failure instead. Every exit sets a
 * result and finishes, so the caller always gets exactly one answer.
 */
package com.dorrivan.dorrivan.application.login.servers.oidc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.setSecure
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.networking.models.IdentityProvider
import com.dorrivan.dorrivan.realmmodels.ServerIdentityProvider

class AuthenticationActivity : AppCompatActivity() {
    companion object {
        /**
         * This equals RESULT_CANCELED, so the caller cannot tell a failed login from the user
         * pressing back.
         */
        const val RESULT_AUTH_FAILED = Activity.RESULT_CANCELED
        const val RESULT_AUTH_SUCCESS = 1
        const val REQUEST_CUSTOM_TABS = 100
        const val EXTRA_IDENTITY_PROVIDER = "ExtraIdentityProvider"
        const val EXTRA_ERROR_MESSAGE = "ErrorMessage"
        const val EXTRA_PROVIDER_ID = "ProviderID"
        const val EXTRA_CODE = "Code"
        const val EXTRA_STATE = "State"
    }

    private var provider: IdentityProvider? = null
    /**
     * This is false until the first onResume, which happens while the Custom Tab is opening. Any
     * later resume means the user has returned.
     */
    private var authorizationStarted = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSecure()

        provider = intent.getSerializableExtra(EXTRA_IDENTITY_PROVIDER) as? IdentityProvider

        // Without a provider or URI the activity finishes with no result set, so the caller
        // receives the default RESULT_CANCELED.
        val uri = provider?.getIdentityProviderUri() ?: run {
            finish()
            return
        }

        CustomTabsIntent.Builder().apply {
            setShowTitle(true)
            setToolbarColor(ContextCompat.getColor(this@AuthenticationActivity, R.color.colorPrimary))
        }.build().apply {
            // This sets the data on the Custom Tab's own intent, not on this activity's intent, so
            // onResume's check is unaffected.
            intent.data = uri
            launchUrl(this@AuthenticationActivity, uri)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancelled result for request code 100 counts as a failure. Other results are
        // ignored.
        if (requestCode == REQUEST_CUSTOM_TABS && resultCode == Activity.RESULT_CANCELED) {
            setResult(RESULT_AUTH_FAILED)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!authorizationStarted) {
            authorizationStarted = true
        } else {
            // When a redirect arrives, onNewIntent runs before this onResume. If the activity's
            // intent still has no data, no redirect reached the app.
            intent.data ?: run {
                setResult(RESULT_AUTH_FAILED)
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the activity's intent lets onResume see the redirect data.
        setIntent(intent)

        intent?.data?.apply {
            getQueryParameter("code")?.also { code ->
                getQueryParameter("state")?.also { state ->
                    val server = defaultSettingsHelper.lastSelectedServer
                    // The transaction reuses the server's existing ServerIdentityProvider or
                    // creates a new one. It then overwrites that record's code, state, id and
                    // name, and clears the server's username and password.
                    RealmHelper.persistentRealm.executeTransaction { realm ->
                        val serverIdentityProvider = server?.identityProvider ?: realm
                            .createObject(ServerIdentityProvider::class.java)
                        serverIdentityProvider.code = code
                        serverIdentityProvider.state = state
                        serverIdentityProvider.id = provider?.id
                        serverIdentityProvider.name = provider?.name
                        server?.identityProvider = serverIdentityProvider
                        server?.username = null
                        server?.password = null
                    }

                    val resultIntent = Intent().also {
                        it.putExtra(EXTRA_PROVIDER_ID, provider?.id)
                        it.putExtra(EXTRA_CODE, code)
                        it.putExtra(EXTRA_STATE, state)
                    }

                    setResult(RESULT_AUTH_SUCCESS, resultIntent)
                    finish()
                    return
                } ?: return authFailed(this)
            } ?: return authFailed(this)
        } ?: return authFailed()
    }

    /**
     * Returns the provider's error_description, or null if there is none, under
     * EXTRA_ERROR_MESSAGE with the failed result code.
     */
    private fun authFailed(intentData: Uri? = null) {
        val errorDescription = intentData?.getQueryParameter("error_description")

        val resultIntent = Intent().also {
            it.putExtra(EXTRA_ERROR_MESSAGE, errorDescription)
        }
        setResult(RESULT_AUTH_FAILED, resultIntent)
        finish()
    }
}
