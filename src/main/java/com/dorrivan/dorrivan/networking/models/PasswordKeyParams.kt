/*
 * Holds a key's exponent and modulus as strings, exactly as sent in JSON.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class PasswordKeyParams(
  @SerializedName("Exponent") val exponent: String,

  @SerializedName("Modulus") val modulus: String
)
