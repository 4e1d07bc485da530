/*
 * Turns an incoming link into a LoginActivity launch. It reads the URI from the 'link' extra or
 * from the intent data and picks a route from the URI's host or its first path segment. It copies
 * the matching extras onto the login intent, starts it and finishes at once. The companion helpers
 * let later screens check for, read and clear the connection deep-link extras this activity
 * writes.
 */
package com.dorrivan.dorrivan.application

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment
import com.dorrivan.dorrivan.application.login.LoginActivity

class DeepLinkActivity: AppCompatActivity() {
    companion object {
        const val HAS_DEEP_LINK_INTENT_KEY: String = "HAS_DEEP_LINK_INTENT_KEY"
        const val DEEP_LINK_URI_KEY: String = "DEEP_LINK_URI_KEY"
        const val DEEP_LINK_SERVER_ID: String = "SERVER_ID"

        fun hasDeepLinkIntent(intent: Intent?): Boolean {
            return intent?.hasExtra(DeepLinkActivity.HAS_DEEP_LINK_INTENT_KEY) ?: false
        }

        fun getDeepLinkUri(intent: Intent?): Uri? {
            if (intent == null) return null
            return if (intent.hasExtra(DeepLinkActivity.DEEP_LINK_URI_KEY))
                intent.getParcelableExtra(DEEP_LINK_URI_KEY)
            else
                null
        }

        /**
         * Only the flag is removed; the URI extra stays, so hasDeepLinkIntent returns false
         * afterwards while getDeepLinkUri still returns the URI.
         */
        fun removeDeepLinkFlag(intent: Intent) {
            intent.removeExtra(HAS_DEEP_LINK_INTENT_KEY)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var uri: Uri? = intent.data
        // A 'link' string extra takes precedence over the intent's data URI.
        if (intent.getStringExtra("link") != null) {
            uri = Uri.parse(intent.getStringExtra("link"))
        }

        if (uri == null) {
            finish()
            return
        }

        val serverId = intent.getStringExtra("serverId")

        // For vfs deep links the ID is in the 'path' part of the URI, hence we need to look
        // at the second part of the path instead for the URI host
        var host: String? = uri.path?.split("/")?.getOrNull(1) ?: ""
        // For a path /vfs/abc the split gives ['', 'vfs', 'abc'], so index 1 is 'vfs' and that
        // value is kept; any other path falls back to the URI's real host.
        if (host != UriUtils.HOST_VFS && host != UriUtils.HOST_MONITOR) {
            host = uri.host
        }

        val loginIntent = Intent(this@DeepLinkActivity, LoginActivity::class.java)
        when (host) {
            UriUtils.HOST_CONNECTION -> {
                loginIntent.putExtra(DeepLinkActivity.HAS_DEEP_LINK_INTENT_KEY, true)
                loginIntent.putExtra(DeepLinkActivity.DEEP_LINK_URI_KEY, uri)
            }
            UriUtils.HOST_VFS -> {
                loginIntent.putExtra(BrowseFilesFragment.ARG_FILE_TO_LOAD_EXTRA, UriUtils.uriToVfsId(uri))
                loginIntent.putExtra(DEEP_LINK_SERVER_ID, serverId)
            }
            UriUtils.HOST_MONITOR -> {
                loginIntent.putExtra(BrowseFilesFragment.ARG_HYPER_RELATE_EXTRA, uri.toString())
                loginIntent.putExtra(DEEP_LINK_SERVER_ID, serverId)
            }
            else -> {
                /* Intentionally left blank */
            }
        }

        // Login is started even for an unrecognised host, just without deep-link extras.
        startActivity(loginIntent)
        finish()
    }
}
