/*
 * Builds a Retrofit service for any endpoint interface whose companion implements this interface.
 * It normalizes the server address, picks a base URL from the current authentication result, and
 * wires an OkHttp client with the session interceptor and the shared cookie jar. Each call builds
 * a new client and fixes the base URL at that moment, so a service made before authentication does
 * not pick up a later endpoint.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.BuildConfig
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.UserSettings
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

interface APIType<T> {
    fun create(apiType: Class<T>, baseUrl: String = UserSettings.serverBaseUrl): T {
        val baseUrlPath = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val prependedHttpPath = if (baseUrlPath.startsWith("http://") || baseUrlPath.startsWith("https://")) {
            baseUrlPath
        } else {
            "http://$baseUrlPath"
        }
        // An endpoint from the authentication result replaces an absolute URL or extends the base URL
        val serverPath = SessionManager.authenticationResult?.endPoint?.let { endPoint ->
            return@let if (endPoint.startsWith("http")) {
                endPoint
            } else {
                "$prependedHttpPath$endPoint"
            }
        } ?: prependedHttpPath

        val okHttpBuilder = OkHttpClient().newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(SessionInterceptor())
                .cookieJar(CookieJar.default)

        // Body logging is added after the session interceptor, so the logged requests include the
        // headers that interceptor adds.
        if (BuildConfig.BUILD_TYPE == "daily") {
            val debugInterceptor = HttpLoggingInterceptor()
            debugInterceptor.level = HttpLoggingInterceptor.Level.BODY
            okHttpBuilder.addInterceptor(debugInterceptor)
        }

        val okHttpClient = okHttpBuilder.build()

        val retrofitBuilder = Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(serverPath)

        return retrofitBuilder.build().create(apiType)
    }
}
