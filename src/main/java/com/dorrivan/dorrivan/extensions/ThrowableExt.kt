/*
 * Derives a readable error message and an HTTP status code from any throwable, reading Retrofit
 * HttpException error bodies.
 */
package com.dorrivan.dorrivan.extensions

import com.google.gson.JsonParser
import retrofit2.HttpException

val Throwable.dorrivanError: String
    get() = if (this is HttpException) {
        // The body should be a JSON object with a string "Message" field; a missing body, invalid
        // JSON or absent field falls back to localizedMessage.
        this.response()?.errorBody()?.string().let {
            try {
                val jsonObject = JsonParser().parse(it).asJsonObject
                jsonObject.get("Message").asString
            } catch (e: Exception) { // fall back to the exception's own message
                localizedMessage
            }
        }
    } else {
        localizedMessage ?: toString()
    }


val Throwable.statusCode: Int?
    get() = if (this is HttpException) {
        // Null for non-HTTP errors or when there is no response.
        response()?.code()
    } else null
