/*
 * Wraps the visual endpoints. It fetches the action list for an object at a position, and it
 * downloads an object's Excel export, names the file from a response header, saves it to external
 * storage and emits its Uri.
 */
package com.dorrivan.dorrivan.networking.services

import android.net.Uri
import android.util.Base64
import com.dorrivan.dorrivan.helpers.StorageHelper
import com.dorrivan.dorrivan.networking.VisualAPI
import com.dorrivan.dorrivan.networking.models.VisualAction
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Headers
import org.jetbrains.anko.AnkoLogger

class VisualService: AnkoLogger {

    /**
     * Each access calls VisualAPI.create again.
     */
    private val visualAPI: VisualAPI
        get() = VisualAPI.create(VisualAPI::class.java)

    fun actions(objectId: String, position: Long): Single<List<VisualAction>> {
        return visualAPI
                .actions(objectId, position)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun excelExport(objectId: String): Maybe<Uri> {
        return visualAPI
                .excelExport(objectId)
                .subscribeOn(Schedulers.io())
                // A failed request completes with no Uri.
                .onErrorComplete()
                .flatMap { Maybe.fromCallable<Uri> {
                    // bytes() reads the whole export into memory. A missing body yields no Uri.
                    val byteArray = it.body()?.bytes()

                    // Falls back to "object.xlsx" when the header is absent. The extension is
                    // appended only when missing.
                    val documentTitle = downloadFileName(it.headers()) ?: "object"
                    // For example, "report" is saved as "report.xlsx", while "report.xlsx" is kept
                    // as it is.
                    byteArray?.let {
                        StorageHelper.saveFileExternal(it,
                            if (!documentTitle.endsWith(".xlsx")) "$documentTitle.xlsx" else documentTitle)
                    }

                } }.observeOn(AndroidSchedulers.mainThread())
    }

    private fun downloadFileName(headers: Headers): String? {
        headers["downloadFilename"]?.let {
            // The header holds a Base64 name that may include a path. The decoded text is split on
            // both kinds of slash and the last piece is kept, so "a\b/report.xlsx" gives
            // "report.xlsx". Invalid Base64 throws inside fromCallable and reaches the subscriber
            // as an error, because onErrorComplete comes earlier in the chain.
            return String(Base64.decode(it, Base64.DEFAULT)).split("\\", "/").last()
        }
        return null
    }
}
