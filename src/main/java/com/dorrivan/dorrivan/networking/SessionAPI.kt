/*
 * Declares the login and session endpoints used to connect, authenticate, check, keep and end a
 * server session. The AuthenticationResult and ServerInfo models returned here match the types
 * that SessionManager exposes. APIType and SessionInterceptor read those types for the endpoint,
 * token and session id.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.networking.models.AuthenticationResult
import com.dorrivan.dorrivan.networking.models.DeviceInfo
import com.dorrivan.dorrivan.networking.models.LoginRequest
import com.dorrivan.dorrivan.networking.models.LoginResult
import com.dorrivan.dorrivan.networking.models.LogonChallenge
import com.dorrivan.dorrivan.networking.models.ServerInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface SessionAPI {
    @GET("session/GetLogonChallenge")
    fun getLogonChallenge(): Single<LogonChallenge>

    /**
     * Both login calls post to the same path and differ only in the JSON body that Gson builds
     * from the argument.
     */
    @POST("session/login")
    fun login(@Body request: LoginRequest): Single<LoginResult>

    @POST("session/login")
    fun loginWithDeviceInfo(@Body deviceInfo: DeviceInfo): Single<LoginResult>

    /**
     * The two token logins share a path and query parameters, and differ only in the model the
     * response is decoded into; the refresh-token pair below works the same way.
     */
    @POST("session/loginWithToken")
    fun loginWithTokenOld(@Query("providerid") providerId: String,
                          @Query("code") code: String,
                          @Query("state") state: String): Single<LoginResult>

    @POST("session/loginWithToken")
    fun loginWithToken(@Query("providerid") providerId: String,
                                   @Query("code") code: String,
                                   @Query("state") state: String): Single<AuthenticationResult>

    @POST("session/loginWithRefreshToken")
    fun loginWithRefreshTokenOld(@Query("providerid") providerId: String,
                                       @Query("refreshToken") refreshToken: String,
                                       @Query("state") state: String): Single<LoginResult>

    @POST("session/loginWithRefreshToken")
    fun loginWithRefreshToken(@Query("providerid") providerId: String,
                                   @Query("refreshToken") refreshToken: String,
                                   @Query("state") state: String): Single<AuthenticationResult>

    /**
     * Completable ignores any response body and only signals completion or an HTTP error.
     */
    @POST("session/logout")
    fun logout(): Completable

    @GET("session/isValid")
    fun isValid(): Single<String>

    @POST("session/connect")
    fun connect(@Body request: DeviceInfo): Single<ServerInfo>

    @POST("session/authenticate")
    fun authenticate(@Body request: LoginRequest): Single<AuthenticationResult>

    @GET("session/UpdateNotificationToken")
    fun updateNotificationToken(@Query("token") token: String): Completable

    companion object : APIType<SessionAPI>
}
