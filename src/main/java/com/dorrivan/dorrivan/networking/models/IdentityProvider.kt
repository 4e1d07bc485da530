/*
 * Serializable external login provider whose URLs are built from the configured server url; both
 * methods return null when no server configuration or url is set.
 */
package com.dorrivan.dorrivan.networking.models

import android.net.Uri

import com.google.gson.annotations.SerializedName
import com.dorrivan.dorrivan.helpers.UserSettings

import java.io.Serializable

data class IdentityProvider(
        @SerializedName("ID") val id: String,
        @SerializedName("Name") val name: String?
) : Serializable {
    fun getIdentityProviderUri(): Uri? {
        UserSettings.serverConfiguration?.url?.let { url ->
            val identityProviderState = IdentityProviderState.default
            // The url is joined without adding a separator, so it must already end in a slash; the
            // state parameter is the Base64 of the default IdentityProviderState.
            return Uri.parse("${url}session/IdentityProviderAuthenticate/$id")
                    .buildUpon()
                    .appendQueryParameter("state", identityProviderState.toBase64())
                    .appendQueryParameter("app", "Touch")
                    .build()
        }

        return null
    }

    fun getIconUrl(): String? {
        return UserSettings.serverConfiguration?.url?.let { url ->
            "${url}session/IdentityProviderGetIcon/$id"
        }
    }
}
