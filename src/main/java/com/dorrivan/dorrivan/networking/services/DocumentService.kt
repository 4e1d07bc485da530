/*
 * Wraps the document download and bookmark calls of DocumentAPI in RxJava streams that run on the
 * io scheduler and deliver on the main thread. The three exports share one path: they read the
 * response body bytes and name the file from the Base64 downloadFilename header or a fixed
 * fallback. They then force the expected extension, save the file through StorageHelper and emit
 * its Uri. saveBookmark instead mirrors the returned VFSDocuments tree into Realm through
 * updateRealm.
 */
package com.dorrivan.dorrivan.networking.services

import android.net.Uri
import android.util.Base64
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.StorageHelper
import com.dorrivan.dorrivan.networking.DocumentAPI
import com.dorrivan.dorrivan.networking.models.VFSDocuments
import com.dorrivan.dorrivan.realmmodels.File
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Headers
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

class DocumentService : AnkoLogger {

    /**
     * The custom getter runs on every access, so each call builds a new API instance through
     * DocumentAPI.create.
     */
    private val documentAPI: DocumentAPI
        get() = DocumentAPI.create(DocumentAPI::class.java)

    /**
     * Replaces the whole local File table with the server's tree and saves its startup document
     * id. Deletion and insertion share one Realm transaction, so a failure cancels both and
     * readers never see the table empty in between.
     */
    private fun updateRealm(newDocuments: VFSDocuments) {
        val realm = RealmHelper.sessionRealm
        defaultSettingsHelper.startUpDocumentId = newDocuments.startupDocument
        val newFiles = newDocuments.folders.flatMap { File.filesFromVfsItems(it, null) }
        val storedFiles = realm.where(File::class.java).findAll()

        realm.executeTransaction {
            storedFiles.deleteAllFromRealm()
            it.insertOrUpdate(newFiles)
        }
    }

    fun exportDocumentAsExcel(): Maybe<Uri> {
        return documentAPI.exportDocumentAsExcel()
                .subscribeOn(Schedulers.io())
                .flatMapMaybe { Maybe.fromCallable<Uri> {
                    // run's receiver is the nullable body bytes, while `it` is still the Response.
                    // A missing body yields no Uri rather than an error.
                    it.body()?.bytes().run {

                        // With no usable header name the file becomes "analysis.xlsx"; a header
                        // decoding to "q3" becomes "q3.xlsx", while "q3.xlsx" stays unchanged.
                        val filename = downloadFileName(it.headers()) ?: "analysis"

                        this?.let { binary ->
                            StorageHelper.saveFileExternal(binary,
                                    if (!filename.endsWith(".xlsx")) "$filename.xlsx"
                                    else filename
                            )
                        }
                    }
                } }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Parses the file name from the headers
     */
    private fun downloadFileName(headers: Headers): String? {
        // The header carries a Base64 value. Invalid Base64 throws inside fromCallable, so the
        // returned Maybe fails.
        val headerFileName: String? = headers["downloadFilename"]

        // Only the last segment is kept, splitting on both slash kinds, so "exports\\sub/q1.pdf"
        // gives "q1.pdf". A blank, "." or ".." segment gives null, and the caller then uses its
        // default name.
        return headerFileName?.let {
            String(Base64.decode(it, Base64.DEFAULT))
                    .split('\\', '/')
                    .last()
                    .takeIf { name -> name.isNotBlank() && name != "." && name != ".." }
        }
    }

    /**
     * Export the document report as pdf
     */
    fun documentReportAsPdf(): Maybe<Uri> {
        // Uses the Excel export's path with "report" and ".pdf"; only this export logs errors
        // before they reach the subscriber.
        return documentAPI.documentReportAsPdf()
                .subscribeOn(Schedulers.io())
                .flatMapMaybe { Maybe.fromCallable<Uri> {
                    it.body()?.bytes().run {

                        val filename = downloadFileName(it.headers()) ?: "report"

                        this?.let { binary ->
                            StorageHelper.saveFileExternal(binary,
                                    if (!filename.endsWith(".pdf")) "$filename.pdf"
                                    else filename
                            )
                        }
                    }
                } }
                .doOnError { error(it.dorrivanError) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The tree is written to Realm before observeOn hands it to the main thread; failures are
     * logged and still passed on.
     */
    fun saveBookmark(url: String, includeCriteria: Boolean): Single<VFSDocuments> {
        return documentAPI.saveBookmark(url, includeCriteria)
                .subscribeOn(Schedulers.io())
                .doOnSuccess { doc -> updateRealm(doc) }
                .doOnError { error(it.localizedMessage) }
                .observeOn(AndroidSchedulers.mainThread())

    }


    /**
     * Export the current analysis as pdf
     */
    fun exportAsPdf(layout: String): Maybe<Uri> {
        // The layout goes to the server unchanged; with no usable header name the file is
        // "analysis.pdf".
        return documentAPI.exportAsPdf(layout)
                .subscribeOn(Schedulers.io())
                .flatMapMaybe { Maybe.fromCallable<Uri> {
                    it.body()?.bytes().run {

                        val filename = downloadFileName(it.headers()) ?: "analysis"

                        this?.let { binary ->
                            StorageHelper.saveFileExternal(binary,
                                    if (!filename.endsWith(".pdf")) "$filename.pdf"
                                    else filename
                            )
                        }
                    }
                } }.observeOn(AndroidSchedulers.mainThread())
    }


}
