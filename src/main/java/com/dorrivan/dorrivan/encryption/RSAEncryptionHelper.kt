/*
 * Encrypts a string with an RSA public key built from a hex-encoded modulus and exponent, using
 * PKCS#1 v1.5 padding, and returns the ciphertext as Base64 with no line breaks.
 */
package com.dorrivan.dorrivan.encryption

import android.util.Base64
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAPublicKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object RSAEncryptionHelper {

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptData(dataString: String, hexModulus: String, hexExponent: String): String {
        // Both parts are parsed as base 16; a string with non-hex characters throws
        // NumberFormatException.
        val n = BigInteger(hexModulus, 16)
        val e = BigInteger(hexExponent, 16)
        val rsaPublicKeySpec = RSAPublicKeySpec(
            n,
            e
        )
        val rsaKey: PublicKey = KeyFactory.getInstance("RSA").generatePublic(rsaPublicKeySpec)
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, rsaKey)
        // With PKCS#1 padding, the UTF-8 input may be at most the modulus length minus 11 bytes,
        // so 245 for a 2048-bit key; anything longer makes doFinal throw.
        return Base64.encodeToString(rsa.doFinal(dataString.toByteArray()), Base64.NO_WRAP)
    }

}
