/*
 * Shows the identity providers passed in by the caller as a list with dividers. When a provider is
 * tapped, it returns that provider to the caller with result code 101 and closes.
 */
package com.dorrivan.dorrivan.application.login.servers.oidc

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.IdentityProvider

class IdentityProvidersActivity: AppCompatActivity(), IdentityProviderAdapter.Listener {

    companion object {
        const val EXTRA_IDENTITY_PROVIDERS = "IdentityProviders"
        const val EXTRA_SELECTED_IDENTITY_PROVIDER = "SelectedIdentityProvider"
        /**
         * This custom code marks a successful pick. Back navigation returns the default
         * RESULT_CANCELED with no data.
         */
        const val RESULT_IDENTITY_PROVIDER_SELECTED = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity_provider)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The caller must put a Serializable list under EXTRA_IDENTITY_PROVIDERS. A missing extra
        // makes this cast throw, and the element type is not checked.
        val providers = intent.getSerializableExtra(EXTRA_IDENTITY_PROVIDERS) as List<IdentityProvider>
        findViewById<RecyclerView>(R.id.provider_list).apply {
            adapter = IdentityProviderAdapter(providers, this@IdentityProvidersActivity)
        }

        findViewById<RecyclerView>(R.id.provider_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun onIdentityProviderSelected(identityProvider: IdentityProvider) {
        val data = Intent().apply {
            // The provider goes back whole as a Serializable extra, so the caller receives every
            // field, not only its id.
            putExtra(EXTRA_SELECTED_IDENTITY_PROVIDER, identityProvider)
        }
        setResult(RESULT_IDENTITY_PROVIDER_SELECTED, data)
        finish()
    }
}
