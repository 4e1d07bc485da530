/*
 * Declares the criteria endpoints as Retrofit calls, with paths relative to the base URL chosen by
 * APIType.create, which the companion supplies as CriteriaAPI.create(CriteriaAPI::class.java).
 * Tree queries return parsed lists of items. Most selection changes return the raw body unparsed,
 * so callers can ignore it or read it.
 */
package com.dorrivan.dorrivan.networking

import com.dorrivan.dorrivan.networking.models.ApplyCriteriaSetRequest
import com.dorrivan.dorrivan.networking.models.CriteriaResult
import com.dorrivan.dorrivan.networking.models.CriteriaTreeItem
import com.dorrivan.dorrivan.networking.models.SetSelection
import com.dorrivan.dorrivan.networking.models.StoredCriteria
import io.reactivex.rxjava3.core.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface CriteriaAPI {
    /**
     * The hierarchy name and numeric id fill the path segments, so hierarchy "Time" and id 3 give
     * criteria/children/Time/3.
     */
    @GET("criteria/children/{hierarchy}/{id}")
    fun children(@Path("hierarchy") hierarchy: String, @Path("id") id: Int): Single<List<CriteriaTreeItem>>

    @GET("criteria/showAll/{hierarchy}/{id}")
    fun showAll(@Path("hierarchy") hierarchy: String,
                @Path("id") id: Int,
                @Query("ExpandId") expandId: Int,
                @Query("Filter") usingFilter: Boolean): Single<List<CriteriaTreeItem>>

    @GET("criteria/filter/{hierarchy}")
    fun search(@Path("hierarchy") hierarchy: String, @Query("Text") query: String): Single<List<CriteriaTreeItem>>

    @POST("criteria/changeMeasure")
    fun changeMeasure(@Query("SelectorId") selectorId: String, @Query("Measure") measure: String): Single<ResponseBody>

    @POST("criteria/SelectAll/{hierarchy}")
    fun selectAll(@Path("hierarchy") hierarchy: String): Single<ResponseBody>

    @POST("criteria/SetCriteriaDynamicTimeMode/{hierarchy}")
    fun setDynamicTimeMode(@Path("hierarchy") hierarchy: String, @Query("enabled") enabled: Boolean): Single<ResponseBody>

    @POST("criteria/selectDynamicTime/{hierarchy}")
    fun selectDynamicTime(@Path("hierarchy") hierarchy: String, @Query("Value") id: String): Single<ResponseBody>

    @GET("criteria/getStoredCriteriaItems")
    fun getAllStoredCriteria(@Query("Id") id: String): Single<List<StoredCriteria>>

    /**
     * The stored criteria id goes in the body through the Gson converter, so it is sent as a
     * quoted JSON string, while Id travels in the query.
     */
    @POST("criteria/selectStoredCriteria")
    fun selectStoredCriteria(@Query("Id") id: String, @Body storedCriteriaId: String): Single<ResponseBody>

    @POST("criteria/applyCriteriaSet")
    fun applyCriteriaSet(@Body applyCriteriaSetRequest: ApplyCriteriaSetRequest): Single<ResponseBody>

    /**
     * The selection list is serialized as a JSON array, and Apply is sent as true or false.
     */
    @POST("criteria/setSelection")
    fun setSelection(@Body selection: List<SetSelection>, @Query("Apply") apply: Boolean): Single<ResponseBody>

    @POST("criteria/resetSelection")
    fun resetSelection(): Single<CriteriaResult>

    companion object : APIType<CriteriaAPI>
}
