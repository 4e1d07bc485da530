/*
 * Adds session, bearer token and language headers to every request from APIType clients. It reads
 * the current values on each call, so a session started after the client was built is still sent.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.application.Language
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.UserSettings
import okhttp3.Interceptor
import okhttp3.Response

class SessionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val sessionId = SessionManager.serverInfo?.sessionId
        val token = SessionManager.authenticationResult?.token
        // Only send a language header when it differs from the default language
        val language = UserSettings.serverConfiguration.let {
            when (it?.language) {
                Language.default.key -> null
                else -> it?.language
            }
        }

        // addHeader appends, so a header already set on the request is kept alongside the new one,
        // and each header is skipped when its value is null.
        val request = chain.request().newBuilder().apply {
            sessionId?.let {
                addHeader("X-TARGITSESSION", it)
            }

            token?.let {
                addHeader("AUTHORIZATION", "Bearer $it")
            }

            language?.let {
                addHeader("Accept-Language", it)
            }
        }.build()

        return chain.proceed(request)
    }
}
