/*
 * Drives the session lifecycle against the server: connect fetches server info, then one of
 * several login paths runs and its result is stored. Server info and the authentication result are
 * kept in SessionManager, and whether passwordKeyParams is present picks the older direct login or
 * the newer flow of authenticate followed by loginWithDeviceInfo. Every successful login passes
 * through saveLoginResult, which replaces the stored session data in Realm.
 */
package com.dorrivan.dorrivan.networking.services

import com.google.gson.Gson
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.encryption.RSAEncryptionHelper
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.networking.SessionAPI
import com.dorrivan.dorrivan.networking.models.DeviceInfo
import com.dorrivan.dorrivan.networking.models.LoginRequest
import com.dorrivan.dorrivan.networking.models.LoginResult
import com.dorrivan.dorrivan.networking.models.ServerInfo
import com.dorrivan.dorrivan.realmmodels.About
import com.dorrivan.dorrivan.realmmodels.File
import com.dorrivan.dorrivan.realmmodels.WebViewConfiguration
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.jetbrains.anko.AnkoLogger

class SessionService: AnkoLogger {

    /**
     * Being a getter, each access calls SessionAPI.create again instead of reading one stored
     * value.
     */
    private val sessionAPI: SessionAPI
        get() = SessionAPI.create(SessionAPI::class.java)

    fun connect(): Single<ServerInfo> {
        // Cleared first so that a failed connect leaves no stale server info, and later checks of
        // serverInfo then see null.
        SessionManager.serverInfo = null

        return sessionAPI
            .connect(DeviceInfo.getDefault())
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // Stored before any login step runs, because loginWithRefreshToken reads
                // SessionManager.serverInfo in its flatMap and saveLoginResult writes the session
                // id into it.
                SessionManager.serverInfo = it
            }
    }

    fun login(username: String, password: String, languageKey: String): Single<LoginResult> {
        return this.connect()
            .subscribeOn(Schedulers.io())
            .flatMap {
                // Without password key params the server expects a logon challenge
                it.passwordKeyParams?.let {
                    // If encryptData returns null, the request is sent with an empty password
                    // string.
                    val encryptedPassword = RSAEncryptionHelper.encryptData(password, it.modulus, it.exponent) ?: ""
                    sessionAPI.login(LoginRequest(username = username, password = encryptedPassword, language = languageKey))
                } ?: run {
                    loginWithLogonChallenge(username, password, languageKey)
                }
            }
            .doOnSuccess {
                saveLoginResult(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Does not connect first: it uses whatever serverInfo an earlier connect left, and when that
     * is null (never connected, or a failed connect) it takes the newer token flow.
     */
    fun loginWithCode(providerId: String, code: String, state: String): Single<LoginResult> {
        if (SessionManager.serverInfo?.passwordKeyParams != null) {
            return sessionAPI
                .loginWithTokenOld(providerId, code, state)
                .subscribeOn(Schedulers.io())
                .doOnSuccess {
                    saveLoginResult(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
        } else {
            return sessionAPI
                .loginWithToken(providerId, code, state)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    // Only this intermediate result is kept here; the LoginResult the caller
                    // receives, and the one saved, comes from loginWithDeviceInfo.
                    SessionManager.authenticationResult = it
                    loginWithDeviceInfo(DeviceInfo.getDefault())
                }
        }

    }

    /**
     * Reconnects first, unlike loginWithCode, so the branch test below reads the server info that
     * connect has just stored.
     */
    fun loginWithRefreshToken(providerId: String, refreshToken: String, state: String): Single<LoginResult> {
        return connect()
            .flatMap {
                if (SessionManager.serverInfo?.passwordKeyParams != null) {
                    sessionAPI
                        .loginWithRefreshTokenOld(providerId, refreshToken, state)
                        .subscribeOn(Schedulers.io())
                        .doOnSuccess {
                            saveLoginResult(it)
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                } else {
                    sessionAPI
                        .loginWithRefreshToken(providerId, refreshToken, state)
                        .subscribeOn(Schedulers.io())
                        .flatMap {
                            SessionManager.authenticationResult = it
                            loginWithDeviceInfo(DeviceInfo.getDefault())
                        }
                }
            }
    }

    /**
     * Also the fallback used by login. The key parameters come from the challenge response rather
     * than from server info, and the protected challenge and device info are sent with the
     * request.
     */
    fun loginWithLogonChallenge(username: String, password: String, languageKey: String): Single<LoginResult> {
        return sessionAPI
            .getLogonChallenge()
            .subscribeOn(Schedulers.io())
            .flatMap {
                val encryptedPassword = RSAEncryptionHelper.encryptData(password, it.passwordKeyParams.modulus, it.passwordKeyParams.exponent) ?: ""

                authenticate(LoginRequest(username = username, password = encryptedPassword, language = languageKey, protectedChallenge = it.protectedChallenge, deviceInfo = DeviceInfo.getDefault()))
            }
    }

    private fun authenticate(loginRequest: LoginRequest): Single<LoginResult> {
        return sessionAPI
            .authenticate(loginRequest)
            .subscribeOn(Schedulers.io())
            .flatMap {
                SessionManager.authenticationResult = it
                loginWithDeviceInfo(DeviceInfo.getDefault())
            }
    }

    /**
     * Has no subscribeOn of its own and is subscribed inside the callers' flatMap on an io thread.
     * It switches to the main thread only after the result has been saved.
     */
    private fun loginWithDeviceInfo(deviceInfo: DeviceInfo): Single<LoginResult> {
        return sessionAPI
            .loginWithDeviceInfo(deviceInfo)
            .doOnSuccess {
                saveLoginResult(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Runs in doOnSuccess before observeOn, so the Realm transaction happens on the background
     * thread.
     */
    private fun saveLoginResult(loginResult: LoginResult) {
        defaultSettingsHelper.startUpDocumentId = loginResult.documents.startupDocument
        // A null sessionId keeps the previous one, and nothing is written when serverInfo itself
        // is null.
        loginResult.sessionId?.let {
            SessionManager.serverInfo?.sessionId = it
        }

        val fontConfig = Gson().toJson(loginResult.fonts)
        // Each top-level folder is flattened into File objects with a null second argument, and
        // the resulting lists are joined.
        val files = loginResult.documents.folders.flatMap { File.filesFromVfsItems(it, null) }
        val webViewConfiguration = WebViewConfiguration(mobileUrl = loginResult.mobileUrl, fontsConfig = fontConfig)
        val about = About(userName = loginResult.about.userName, licenseLevel = loginResult.about.licenseLevel, clientVersion = loginResult.about.clientVersion, serverVersion = loginResult.about.serverVersion, apiVersion = loginResult.about.apiVersion)

        // Deleting and inserting share one transaction, so afterwards only this login's files, web
        // view configuration and about record remain.
        RealmHelper.sessionRealm.executeTransaction {
            it.where(File::class.java).findAll().deleteAllFromRealm()
            it.where(WebViewConfiguration::class.java).findAll().deleteAllFromRealm()
            it.where(About::class.java).findAll().deleteAllFromRealm()
            it.insertOrUpdate(files)
            it.insertOrUpdate(webViewConfiguration)
            it.insertOrUpdate(about)
        }
    }

    fun logout(): Completable {
        return sessionAPI
            .logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun isValid(): Single<Boolean> {
        return sessionAPI
            .isValid()
            .subscribeOn(Schedulers.io())
            .map {
                // Compared case-insensitively: "True" gives true, while any other text, such as
                // "1" or "false", gives false.
                it.toLowerCase() == "true"
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun updateNotificationToken(token: String): Completable {
        return sessionAPI
            .updateNotificationToken(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
