/*
 * Lazily creates one cookie store that accepts every cookie, shares it across the service clients,
 * and installs it as the process-wide default handler.
 */
package com.dorrivan.dorrivan.networking

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.JavaNetCookieJar

internal object CookieJar {
    val default: JavaNetCookieJar by lazy {
        JavaNetCookieJar(CookieManager(null, CookiePolicy.ACCEPT_ALL).apply {
            CookieHandler.setDefault(this)
        })
    }
}
