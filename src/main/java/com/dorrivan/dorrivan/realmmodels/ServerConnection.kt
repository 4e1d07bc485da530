package com.dorrivan.dorrivan.realmmodels

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.dorrivan.dorrivan.application.Language
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.net.URLEncoder
import java.util.Hashtable
import java.util.UUID

/**
 * Provider id that marks a plain username and password login rather than an external identity
 * provider.
 */
const val USERNAME_AND_PASSWORD_IDENTIFIER = "usernameandpassword"

open class ServerConnection : RealmObject() {

    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    var address: String? = null
    var name: String? = null
    var username: String? = null
    var password: String? = null
    var languageKey: String = Language.default.key

    /**
     * Indexed for queries by serverId; the migration adds the same index when upgrading from
     * version 0.
     */
    @Index
    var serverId: String? = null
    var identityProvider: ServerIdentityProvider? = null

    /**
     * Gets the URI for this server connection, username and password excluded. Format "dorrivan://connection/create?name=[:name]&server=[:address]&language=[:languageKey]", name and server urlencoded.
     */
    private fun toUri(): Uri? {
        // A missing name or address makes this return null, which toQRCode passes on as a null
        // bitmap.
        val escapedName = URLEncoder.encode(name ?: return null, "UTF-8")
        val escapedAddress = URLEncoder.encode(address ?: return null, "UTF-8")
        return Uri.parse("dorrivan://connection/create?name=$escapedName&server=$escapedAddress&language=${languageKey}")
    }

    fun toQRCode(): Bitmap? {
        return toUri()?.let { uri ->
            val size = 512
            val hints = Hashtable<EncodeHintType, Any>()
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            val bitMatrix = QRCodeWriter().encode(uri.toString(), BarcodeFormat.QR_CODE, size, size, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Set matrix bits become black modules.
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        }
    }

    fun isUsingIdentityProvider(): Boolean {
        // True only when a provider is attached whose id is not the username and password marker;
        // a provider with a null id also counts as true.
        return !((identityProvider == null) || (identityProvider?.id == USERNAME_AND_PASSWORD_IDENTIFIER))
    }
}
