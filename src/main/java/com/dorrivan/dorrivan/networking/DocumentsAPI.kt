/*
 * Declares the document library endpoints. Most changes to folders or items return the
 * VFSDocuments tree parsed from the response. setStartup returns a Completable that only signals
 * success or failure and discards any body.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.VFSDocuments
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface DocumentsAPI {
    @GET("documents/refresh")
    fun refresh(): Single<VFSDocuments>

    @POST("documents/createbookmark")
    fun createBookmark(@Query("DocumentUrl") documentUrl: String,
                       @Query("BookmarkUrl") bookmarkUrl: String): Single<VFSDocuments>

    /**
     * Opening by server file id returns a parsed Document rather than the tree.
     */
    @POST("documents/open")
    fun openDocument(@Query("ID") serverFileId: String): Single<Document>

    @POST("documents/remove")
    fun remove(@Query("Folder") folder: String, @Query("Item") item: String): Single<VFSDocuments>

    @POST("documents/copyfolder")
    fun copyFolder(@Query("SrcFolder") srcFolder: String,
                   @Query("DestFolder") destFolder: String): Single<VFSDocuments>

    @POST("documents/movefolder")
    fun moveFolder(@Query("SrcFolder") srcFolder: String,
                   @Query("DestFolder") destFolder: String,
                   @Query("InsertBefore") beforeFolder: String,
                   @Query("ParentFolder") parentFolder: String): Single<VFSDocuments>

    @POST("documents/setstartup")
    fun setStartup(@Query("Id") serverFileId: String): Completable

    /**
     * The thumbnail arrives as raw bytes. TimeStamp is sent as the decimal Long, so each distinct
     * stamp makes a distinct request URL.
     */
    @GET("documents/thumbnail")
    fun downloadThumbnail(@Query("Id") serverFileId: String, @Query("TimeStamp") timestamp: Long): Single<ResponseBody>

    companion object : APIType<DocumentsAPI>
}
