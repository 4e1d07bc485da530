/*
 * Keeps the server configuration in memory and derives its base URL.
 */
package com.dorrivan.dorrivan.helpers

object UserSettings {
    var serverConfiguration: ServerConfiguration? = null

    val serverBaseUrl: String
        get() = serverConfiguration?.url ?: ""
}
