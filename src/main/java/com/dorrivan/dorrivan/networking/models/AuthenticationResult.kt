/*
 * Gson-mapped authentication reply in which only the token is declared non-null, while endpoint
 * and language may be null.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class AuthenticationResult(
    @SerializedName("Token")
    val token: String,
    @SerializedName("EndPoint")
    val endPoint: String?,
    @SerializedName("Language")
    val language: String?
)
