/*
 * Builds a standalone Retrofit client for a single request that locates a demo server. Unlike
 * APIType services it has no session interceptor, so it sends no session, token or language
 * headers, and its address does not depend on user settings.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.BuildConfig
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * Retrofit requires a base URL, but the call below uses an absolute URL that replaces it.
 */
private const val baseUrl = "http://locator.example/"

internal interface DemoLocatorAPI {

    @GET("http://locator.example/DemoServer.ashx?version=2019")
    fun getDemoServer(): Single<ResponseBody>

    companion object {
        fun create(): DemoLocatorAPI {
            // Uses the same timeouts and shared cookie jar as APIType clients, and adds body
            // logging only in the daily build type.
            val okHttpBuilder = OkHttpClient().newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .cookieJar(CookieJar.default)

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
                .baseUrl(baseUrl)

            return retrofitBuilder.build().create(DemoLocatorAPI::class.java)
        }
    }
}
