/*
 * Writes a bitmap or raw bytes into a "files" folder under the app's cache directory and returns a
 * FileProvider content Uri for the written file. Both methods take the same path: create the
 * folder, write the file through a stream that is always closed, then ask FileProvider for a Uri
 * under the fixed authority. An IOException at any step is logged, recorded to Crashlytics and
 * turns the result into null.
 */
package com.dorrivan.dorrivan.helpers

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.DorrivanApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

object StorageHelper : AnkoLogger {
    private const val AUTHORITY = "com.dorrivan.DORRIVANPlus.fileprovider"
    private const val CACHE_DIR = "files"

    /**
     * Read afresh from the application context on each access, so both methods resolve the same
     * folder.
     */
    private val cacheDir: File
        get() = DorrivanApplication.applicationContext.cacheDir

    fun saveImageExternal(image: Bitmap, fileName: String): Uri? {
        val imagesFolder = File(cacheDir, CACHE_DIR)
        var uri: Uri? = null

        try {
            // The result is ignored; if the folder cannot be made, opening the stream below throws
            // FileNotFoundException, an IOException, and the method returns null.
            imagesFolder.mkdirs()

            // ".png" is always appended, so saving twice under one name overwrites the earlier
            // image.
            val file = File(imagesFolder, "$fileName.png")

            // use closes the stream when writing fails too. PNG is lossless, so the quality value
            // of 90 has no effect.
            FileOutputStream(file).use { stream ->
                image.compress(Bitmap.CompressFormat.PNG, 90, stream)
                stream.flush()
            }

            uri = FileProvider.getUriForFile(DorrivanApplication.applicationContext, AUTHORITY, file)
        } catch (e: IOException) {
            error("IOException while trying to write file for sharing: ${e.message}")
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return uri
    }

    fun saveFileExternal(bytes: ByteArray, fileName: String): Uri? {
        val cacheFolder = File(cacheDir, CACHE_DIR)
        var uri: Uri? = null

        try {
            cacheFolder.mkdirs()
            // Unlike the bitmap variant, fileName is used as given, so the caller supplies any
            // extension.
            val file = File(cacheFolder, fileName)
            FileOutputStream(file).use { fos ->
                fos.write(bytes)
            }
            uri = FileProvider.getUriForFile(DorrivanApplication.applicationContext, AUTHORITY, file)
        } catch (ex: IOException) {
            error("Error saving $fileName to cache: ${ex.message}")
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

        // Stays null when writing or building the Uri threw an IOException.
        return uri
    }
}
