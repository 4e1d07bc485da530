/*
 * Returns the MD5 digest of the string as 32 lowercase hex digits.
 */
package com.dorrivan.dorrivan.extensions

import java.math.BigInteger
import java.security.MessageDigest

fun String.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    val bytes = digest.digest(toByteArray())
    val bigInt = BigInteger(1, bytes)
    // padStart puts back the leading zeros that toString(16) drops.
    return bigInt.toString(16).padStart(32, '0')
}
