/*
 * Declares visual object endpoints, keyed by objectId in the path, with create supplied by the
 * companion through APIType.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.networking.models.VisualAction
import io.reactivex.rxjava3.core.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface VisualAPI {
    /**
     * Gson writes the Long body as a bare JSON number, such as 42, which the explicit JSON content
     * type describes.
     */
    @POST("visual/{objectId}/actions")
    @Headers("Content-Type: application/json")
    fun actions(@Path("objectId") objectId: String, @Body position: Long): Single<List<VisualAction>>

    @GET("visual/{objectId}/excelexport")
    fun excelExport(@Path("objectId") objectId: String): Single<Response<ResponseBody>>

    companion object : APIType<VisualAPI>
}
