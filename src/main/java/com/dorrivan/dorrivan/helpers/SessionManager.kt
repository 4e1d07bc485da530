/*
 * Keeps one app-wide session: the current SessionService, the cached server info and
 * authentication result, and a listener for failed checks. Login calls report their outcome
 * through setHasActiveSession, which starts or stops a recurring validity check. Each check runs
 * once on a Timer after two minutes. A valid answer schedules the next check, while an invalid
 * answer or an error ends the session and tells the listener. Rx subscriptions made here are added
 * to compositeDisposable, and logout wipes the session Realm before asking the server to end the
 * session.
 */
package com.dorrivan.dorrivan.helpers

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.application.Language
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.networking.models.AuthenticationResult
import com.dorrivan.dorrivan.networking.models.LoginResult
import com.dorrivan.dorrivan.networking.models.ServerInfo
import com.dorrivan.dorrivan.networking.services.SessionService
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

internal object SessionManager : AnkoLogger {
    internal var sessionService: SessionService? = null
    internal val compositeDisposable = CompositeDisposable()
    var serverInfo: ServerInfo? = null
    var authenticationResult: AuthenticationResult? = null
    var sessionManagerListener: SessionManagerListener? = null

    private var hasActiveSession = false

    /**
     * This is the one place that switches session state. Passing true replaces any pending check
     * with a new one, and passing false cancels it.
     */
    internal fun setHasActiveSession(value: Boolean) {
        this.hasActiveSession = value
        if (value)
            startValidateSessionTimer() else stopValidateSessionTimer()
    }

    /**
     * Every call that goes through here gets a fresh service and loses the earlier authentication
     * result, while serverInfo is kept.
     */
    private fun resetService() {
        sessionService = SessionService()
        authenticationResult = null
    }

    fun connect(): Single<ServerInfo> {
        resetService()
        // serverInfo is cached only when a caller subscribes and the call succeeds.
        return sessionService!!.connect().doOnSuccess { si -> serverInfo = si }
    }

    fun login(
        username: String,
        password: String,
        languageKey: String
    ): Single<LoginResult> {
        resetService()
        return sessionService!!.login(username, password, languageKey)
            .doOnSuccess { setHasActiveSession(true) }
            .doOnError { setHasActiveSession(false) }
    }

    /**
     * Logs in to the demo server at serverURL with this device's demo account.
     */
    fun demoLogin(serverURL: String): Single<LoginResult> {
        // The configuration is saved before the login starts, so the settings point at the demo
        // server even if the login then fails.
        val configuration = ServerConfiguration(serverURL, Language.default.key)
        UserSettings.serverConfiguration = configuration

        // The password is derived only from the device id, so one device always produces the same
        // credential pair.
        val username = defaultSettingsHelper.deviceId
        val password = defaultSettingsHelper.generateDemoPassword(username)
        return login(username,password,configuration.language)
    }

    fun loginWithCode(
        providerId: String,
        code: String,
        state: String
    ): Single<LoginResult> {
        // Unlike the other logins, this call does not reset the service. It uses whatever instance
        // is already set, so sessionService must be non-null here or the !! throws.
        return sessionService!!.loginWithCode(providerId, code, state)
            .doOnSuccess { setHasActiveSession(true) }
            .doOnError { setHasActiveSession(false) }
    }

    fun loginWithRefreshToken(
        providerId: String,
        token: String,
        state: String
    ): Single<LoginResult> {
        resetService()
        return sessionService!!.loginWithRefreshToken(providerId, token, state)

            .doOnSuccess { setHasActiveSession(true) }
            .doOnError { setHasActiveSession(false) }
    }

    /**
     * With skipWaitForResponse set, the session ends and the check timer stops at once. Otherwise
     * both happen only when the server confirms the logout.
     */
    fun logout(skipWaitForResponse: Boolean = false) {
        if (skipWaitForResponse) setHasActiveSession(false)
        RealmHelper.sessionRealm.executeTransaction { realm ->
            realm.deleteAll()
        }
        // The service and cached server state are cleared only when the logout call succeeds. A
        // failed call is logged and recorded.
        sessionService?.logout()?.subscribe({
            setHasActiveSession(false)
            sessionService = null
            serverInfo = null
            authenticationResult = null
        }, { e ->
            error("Error logging out: ${e.localizedMessage}")
            FirebaseCrashlytics.getInstance().recordException(e)
        })?.addTo(compositeDisposable)
    }

    /**
     * When there is no service, nothing is sent and nothing is logged.
     */
    fun updateNotificationToken(token: String) {
        sessionService?.updateNotificationToken(token)?.subscribe(
            {
                info("Notification token updated")
            }, { e ->
                error("Error updating notification token: ${e.localizedMessage}")
                FirebaseCrashlytics.getInstance().recordException(e)
            })?.addTo(compositeDisposable)
    }

    private var validateSessionTimerTask: TimerTask? = null
    // One timer, and so one thread, runs every check.
    private val validateSessionTimer by lazy { Timer() }
    /**
     * Two minutes, in milliseconds.
     */
    private const val validationInterval = 2 * 60 * 1000L

    /**
     * This is reached from a timer check that answered invalid or failed. The session is ended
     * first, so no further check is scheduled before the listener runs.
     */
    internal fun failedValidation() {
        error("Session validation failed")
        setHasActiveSession(false)
        sessionManagerListener?.onFailedValidation()
    }

    /**
     * Nothing happens without a service. Each task fires once, and the chain continues only by
     * calling this method again. For example, a login at minute 0 checks at minute 2, and a valid
     * answer there checks again at minute 4.
     */
    internal fun startValidateSessionTimer() {
        sessionService?.let { service ->

            info("Starting session validation timer...")
            validateSessionTimerTask?.cancel()
            val task = object : TimerTask() {
                override fun run() {
                    // The service is captured when the task is scheduled, so a check already
                    // pending keeps using that instance even after resetService replaces it.
                    service.isValid().subscribe({ isValid ->
                        // A check that answers after the session ended schedules no next one.
                        if (!hasActiveSession) return@subscribe
                        if (isValid)
                            startValidateSessionTimer()
                        else
                            failedValidation()
                    }, { failedValidation() }).addTo(compositeDisposable)
                }
            }
            validateSessionTimer.schedule(task, validationInterval)
            this.validateSessionTimerTask = task
        }
    }

    private fun stopValidateSessionTimer() {
        validateSessionTimerTask?.cancel()
        validateSessionTimerTask = null
    }

    interface SessionManagerListener {
        fun onFailedValidation()
    }
}
