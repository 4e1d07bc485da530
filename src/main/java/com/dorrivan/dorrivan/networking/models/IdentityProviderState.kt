/*
 * JSON state passed to an identity provider as a Base64 query parameter.
 */
package com.dorrivan.dorrivan.networking.models

import android.util.Base64

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.dorrivan.dorrivan.application.Language

data class IdentityProviderState(
        @SerializedName("VFSPath") val vfsPath: String?,
        @SerializedName("SessionID") val sessionId: String?,
        @SerializedName("Language") val language: String
) {
    fun toBase64(): String {
        val gson = GsonBuilder().setPrettyPrinting().create()
        val str = gson.toJson(this)

        // Base64.DEFAULT wraps long output and adds a trailing newline, which the query-parameter
        // encoding then escapes.
        return Base64.encodeToString(str.toByteArray(), Base64.DEFAULT)
    }

    companion object {
        /**
         * Built once, with an empty path and session and the default language key.
         */
        val default: IdentityProviderState = IdentityProviderState(
                "",
                "",
                Language.default.key
        )
    }
}
