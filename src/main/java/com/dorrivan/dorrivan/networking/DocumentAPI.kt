/*
 * Declares document endpoints that take no document id: saving a bookmark, which returns the
 * document tree, and PDF or Excel exports.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.networking.models.VFSDocuments
import io.reactivex.rxjava3.core.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface DocumentAPI {
    @POST("document/savebookmark")
    fun saveBookmark(@Query("url") url: String, @Query("includeCriteria") includeCriteria: Boolean): Single<VFSDocuments>

    /**
     * Exports are wrapped in Response, so callers can check the status code and headers before
     * reading the raw bytes.
     */
    @GET("document/reportaspdf")
    fun documentReportAsPdf(): Single<Response<ResponseBody>>

    @GET("document/exportaspdf")
    fun exportAsPdf(@Query("LayoutID") layout: String): Single<Response<ResponseBody>>

    @GET("document/exportasexcel")
    fun exportDocumentAsExcel(): Single<Response<ResponseBody>>

    companion object : APIType<DocumentAPI>
}
