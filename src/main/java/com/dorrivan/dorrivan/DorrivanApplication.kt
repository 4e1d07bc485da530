/*
 * Sets up process-wide services at startup. The constructor records the instance for the
 * companion's applicationContext. onCreate then initialises Firebase, creates the shared
 * SettingsHelper, points Realm at the session configuration and installs a Picasso singleton whose
 * downloads pass through a session interceptor and a cookie-adding interceptor. Finally it asks
 * Firebase Messaging for the push token asynchronously and stores it in the settings when the task
 * succeeds.
 */
package com.dorrivan.dorrivan

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.SettingsHelper
import com.dorrivan.dorrivan.helpers.UserSettings
import com.dorrivan.dorrivan.networking.SessionInterceptor

import io.realm.Realm

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Response

import org.jetbrains.anko.AnkoLogger

import java.net.CookieHandler

/**
 * Resolved on first read. Reading it before DorrivanApplication.onCreate has run throws.
 */
val defaultSettingsHelper by lazy { DorrivanApplication.settingsHelper!! }

class DorrivanApplication: MultiDexApplication(), AnkoLogger {
    companion object {
        /**
         * Stays null until onCreate assigns it; the setter is private, so only this class can
         * replace it.
         */
        var settingsHelper: SettingsHelper? = null
            private set

        @SuppressLint("StaticFieldLeak")
        private lateinit var instance: DorrivanApplication

        val applicationContext: Context
            get() = instance.applicationContext
    }

    /**
     * Set in the constructor so the companion applicationContext getter has an instance as soon as
     * this object exists.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // Where FirebaseInitProvider has not run (no ContentProvider starts under a test host),
        // this initialises Firebase; otherwise it does nothing.
        FirebaseApp.initializeApp(this)
        // Must run before the token listener below, whose callback writes through
        // defaultSettingsHelper.
        settingsHelper = SettingsHelper(applicationContext)
        configureRealm()
        configurePicasso()

        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                if (Log.isLoggable(DorrivanApplication::class.java.simpleName, Log.ERROR)) {
                    Log.e(DorrivanApplication::class.java.simpleName, "getInstanceId failed " + task.exception)
                }

                return@OnCompleteListener
            }

            defaultSettingsHelper.notificationToken = task.result
            if (Log.isLoggable(DorrivanApplication::class.java.simpleName, Log.DEBUG)) {
                Log.d(DorrivanApplication::class.java.simpleName, "Got new Firebase token")
            }
        })
    }

    private fun configureRealm() {
        // Realm.init has to run before a default configuration is set or any Realm is opened.
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmHelper.sessionConfig)
    }

    private fun configurePicasso() {
        val client = OkHttpClient.Builder()
                .addInterceptor(SessionInterceptor())
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        // Read on each request, so a server chosen later still applies; with no
                        // configured server the request goes out unchanged.
                        val url = UserSettings.serverConfiguration?.url

                        if (url != null) {
                            val cookieJar = JavaNetCookieJar(
                                    CookieHandler.getDefault())
                            val cookies = cookieJar.loadForRequest(url.toHttpUrl())

                            // Only the first cookie stored for the server URL is sent, as a single
                            // Cookie header; if none is stored, the original request is used.
                            cookies.firstOrNull()?.let {
                                val newRequest = chain.request().newBuilder()
                                        .addHeader("Cookie", it.toString())
                                        .build()
                                return chain.proceed(newRequest)
                            }
                        }
                        
                        val originalRequest = chain.request()
                        return chain.proceed(originalRequest)
                    }
                })
                .build()

        val picasso = Picasso.Builder(this)
                .downloader(OkHttp3Downloader(client))
                .build()
        picasso.setLoggingEnabled(false)
        // Picasso allows the singleton to be set only once, and only before Picasso.get is first
        // used, so this belongs in onCreate.
        Picasso.setSingletonInstance(picasso)
    }
}
