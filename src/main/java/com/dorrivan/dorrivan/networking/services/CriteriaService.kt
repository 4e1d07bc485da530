/*
 * Wraps each criteria endpoint call in an RxJava Single that subscribes on the IO scheduler and
 * delivers its result on the Android main thread. Calls that change selection, measure or dynamic
 * time return the raw response body as bytes. Lookup calls pass typed lists straight through, and
 * resetSelection unwraps a Document from its response. Every method reaches the network through
 * criteriaAPI, and errors flow down the Single to the subscriber.
 */
package com.dorrivan.dorrivan.networking.services

import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.networking.CriteriaAPI
import com.dorrivan.dorrivan.networking.models.ApplyCriteriaSetRequest
import com.dorrivan.dorrivan.networking.models.CriteriaTreeItem
import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.SetSelection
import com.dorrivan.dorrivan.networking.models.StoredCriteria
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Date
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

class CriteriaService: AnkoLogger {

    /**
     * The getter has no backing field, so each access calls CriteriaAPI.create again instead of
     * reusing one instance.
     */
    private val criteriaAPI: CriteriaAPI
        get() = CriteriaAPI.create(CriteriaAPI::class.java)

    fun childrenInHierarchy(hierarchy: String, id: Int): Single<List<CriteriaTreeItem>> {
        return criteriaAPI.children(hierarchy, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun showAllInHierarchy(hierarchy: String, id: Int, moreCriteriaId: Int, usingFilter: Boolean): Single<List<CriteriaTreeItem>> {
        return criteriaAPI.showAll(hierarchy, id, moreCriteriaId, usingFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun searchInHierarchy(hierarchy: String, query: String): Single<List<CriteriaTreeItem>> {
        return criteriaAPI.search(hierarchy, query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The map sits after subscribeOn and before observeOn, so the body is read into a ByteArray on
     * the IO thread, not on the main thread.
     */
    fun changeMeasure(selectorId: String, measure: String): Single<ByteArray> {
        return criteriaAPI.changeMeasure(selectorId, measure)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The endpoint takes a list, so the single SetSelection is wrapped in a one-element list. The
     * caller decides through apply whether the change is applied at once.
     */
    fun changeSelectionInHierarchy(hierarchy: String, selectedIds: List<Int>, deselectedIds: List<Int>, apply: Boolean): Single<ByteArray> {
        val setSelection = SetSelection(hierarchy, selectedIds, deselectedIds)
        return criteriaAPI.setSelection(listOf(setSelection), apply)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Only the document field of the response reaches the subscriber; the rest of the response is
     * dropped in the map.
     */
    fun resetSelection(): Single<Document> {
        return criteriaAPI.resetSelection()
                .subscribeOn(Schedulers.io())
                .map { it.document }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Unlike the other methods, this one logs failures. doOnError logs on the IO thread, and the
     * error still propagates to the subscriber afterwards.
     */
    fun showAllStoredCriteria(id: String): Single<List<StoredCriteria>> {
        return criteriaAPI.getAllStoredCriteria(id)
                .subscribeOn(Schedulers.io())
                .doOnError {
                    error(it.dorrivanError)
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun selectStoredCriteria(id: String, storedCriteriaId: String): Single<ByteArray> {
        return criteriaAPI.selectStoredCriteria(id, storedCriteriaId)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun selectDynamicTimeInHierarchy(hierarchy: String, dynamicTimeId: String): Single<ByteArray>{
        return criteriaAPI.selectDynamicTime(hierarchy, dynamicTimeId)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun setDynamicTimeMode(hierarchy: String, enabled: Boolean): Single<ByteArray> {
        return criteriaAPI.setDynamicTimeMode(hierarchy, enabled)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The date is the only content of the ApplyCriteriaSetRequest body sent to applyCriteriaSet.
     */
    fun selectDateOrigin(date: Date): Single<ByteArray> {
        val applyCriteriaSetRequest = ApplyCriteriaSetRequest(date)
        return criteriaAPI.applyCriteriaSet(applyCriteriaSetRequest)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun selectAll(hierarchy: String): Single<ByteArray> {
        return criteriaAPI.selectAll(hierarchy)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reuses the setSelection endpoint with fixed arguments: selected ids of just 0, no
     * deselections, and apply forced to true. changeSelectionInHierarchy instead leaves all three
     * to the caller.
     */
    fun clearAll(hierarchy: String): Single<ByteArray> {
        val setSelection = SetSelection(hierarchy, listOf(0), emptyList())
        return criteriaAPI.setSelection(listOf(setSelection), true)
                .subscribeOn(Schedulers.io())
                .map { it.bytes() }
                .observeOn(AndroidSchedulers.mainThread())
    }
}
