package com.dorrivan.dorrivan.helpers

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.networking.models.CriteriaTreeItem
import com.dorrivan.dorrivan.networking.services.CriteriaService
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

/**
 * Class handling selection of data panel tree items.
 */
object CriteriaSelectionManager : AnkoLogger {
    // Service fetching hierarchy items, created on reset()
    private var criteriaService: CriteriaService? = null

    // Composite disposable saving all disposable
    private var compositeDisposable = CompositeDisposable()

    /**
     * Save selections in the hierarchy received as a parameter.
     *
     * @param hierarchyId: id of the hierarchy in the selections should be saved.
     * @param selectedIds: Item ids which are selected.
     * @param deselectedIds: Item ids which are deselected.
     * @param callBack: called with the result, or null on failure.
     */
    fun saveSelectionsForHierarchy(
        hierarchyId: String,
        selectedIds: List<Int>,
        deselectedIds: List<Int>,
        callBack: (ByteArray?) -> Unit
    ) {
        // No selections received
        if (selectedIds.isEmpty() && deselectedIds.isEmpty()) {
            // Returns without invoking callBack, so callers must not wait for a result when both
            // lists are empty.
            return
        }

        criteriaService?.changeSelectionInHierarchy(hierarchyId, selectedIds, deselectedIds,
            true)?.subscribe({
            info { "Changed selection in hierarchy: $hierarchyId" }
            // No scheduler is set here, so the callback runs on whatever thread the service's
            // stream emits on.
            callBack(it)
        }, {
            // Return null on failure
            callBack(null)

            error { it.dorrivanError }
            FirebaseCrashlytics.getInstance().recordException(it)
        })?.addTo(compositeDisposable)
    }

    /**
     * Asynchronously refresh tree items in claimed hierarchy.
     *
     * @param hierarchyId: id of the hierarchy with items.
     * @param id: Optional id of the item.
     * @param callBack: called with newly fetched tree items as argument.
     */
    fun refreshItemsInHierarchy(
        hierarchyId: String,
        id: Int?,
        callBack: (List<CriteriaTreeItem>) -> Unit
    ) {
        // A null id is sent as 0.
        criteriaService?.childrenInHierarchy(
            hierarchyId,
            id ?: 0
        )?.subscribe({
            info { "Refreshed items in hierarchy: $hierarchyId" }
            callBack(it)
        }, {
            // Failure yields an empty list, which callers cannot tell apart from a hierarchy with
            // no items.
            callBack(emptyList())

            error { it.dorrivanError }
            FirebaseCrashlytics.getInstance().recordException(it)
        })?.addTo(compositeDisposable)
    }

    /**
     * Show all items in hierarchy.
     *
     * @param hierarchyId: id of the hierarchy with items which should be fetched.
     * @param id: Optional id of the item.
     * @param moreCriteriaId: id of the "more item" to fetch.
     * @param usingFilter: whether a filter is used.
     * @param callBack: called with newly fetched tree items as argument.
     */
    fun showAllInHierarchy(
        hierarchyId: String,
        id: Int?,
        moreCriteriaId: Int,
        usingFilter: Boolean,
        callBack: (List<CriteriaTreeItem>) -> Unit
    ) {
        criteriaService?.showAllInHierarchy(hierarchyId, id ?: 0, moreCriteriaId, usingFilter
        )?.subscribe({
            info { "Showing all in hierarchy: $hierarchyId" }
            callBack(it)
        }, {
            // As with refresh, failure and an empty result both reach the callback as an empty
            // list.
            callBack(emptyList())

            error { it.dorrivanError }
            FirebaseCrashlytics.getInstance().recordException(it)
        })?.addTo(compositeDisposable)
    }

    /**
     * Apply selections for the hierarchy received as a parameter.
     *
     * @param hierarchyId: id of the hierarchy which has selections which should be applied.
     * @param selectedIds: Item ids which are selected.
     * @param deselectedIds: Item ids which are deselected.
     * @param callBack: called with the result, or null on failure.
     */
    fun applySelectionsForHierarchy(
        hierarchyId: String,
        selectedIds: List<Int>,
        deselectedIds: List<Int>,
        callBack: (ByteArray?) -> Unit
    ) {
        // Unlike saveSelectionsForHierarchy, this calls the service even when both lists are
        // empty.
        criteriaService?.changeSelectionInHierarchy(
            hierarchyId,
            selectedIds,
            deselectedIds,
            true
        )?.subscribe({
            info { "Applied selection in hierarchy: $hierarchyId" }
            callBack(it)
        }, {
            // Return null on failure
            callBack(null)

            error { it.dorrivanError }
            FirebaseCrashlytics.getInstance().recordException(it)
        })?.addTo(compositeDisposable)
    }

    /**
     * Set dynamic or static time mode for the hierarchy received as a parameter.
     *
     * @param isDynamicTime: whether the dynamic time mode is used.
     */
    fun setDynamicTimeMode(hierarchyId: String, isDynamicTime: Boolean) {
        // There is no callback; errors are only logged and not recorded to Crashlytics.
        criteriaService?.setDynamicTimeMode(hierarchyId, isDynamicTime)
            ?.subscribe(
                { info { "Dynamic time mode: $isDynamicTime" } }
            ) { error { it.dorrivanError } }?.addTo(compositeDisposable)
    }

    /**
     * Clear criteria selection.
     */
    fun clearSelections() {
        // Failures are only logged, never recorded to Crashlytics.
        criteriaService?.resetSelection()
            ?.subscribe({ info { "Criteria selection reset" } })
            { error { it.dorrivanError } }
            ?.addTo(compositeDisposable)
    }

    /**
     * Select all items in criteria.
     *
     * @param callBack: called with the result as argument.
     */
    fun selectAllCriteria(hierarchyId: String, callBack: (ByteArray) -> Unit) {
        // On failure callBack is never invoked; the error is only logged.
        criteriaService?.selectAll(hierarchyId)?.subscribe({
            info { "All criteria selected" }
            callBack(it)
        }, { error { it.dorrivanError } })?.addTo(compositeDisposable)
    }

    /**
     * Deselect all items in criteria.
     *
     * @param callBack: called with the result as argument.
     */
    fun clearAllCriteria(hierarchyId: String, callBack: (ByteArray) -> Unit) {
        // On failure callBack is never invoked; the error is only logged.
        criteriaService?.clearAll(hierarchyId)?.subscribe({
            info { "All criteria cleared" }
            callBack(it)
        }, { error { it.dorrivanError } })?.addTo(compositeDisposable)
    }

    /**
     * Reset CriteriaSelectionManager.
     */
    fun reset() {
        // Until reset() runs, criteriaService is null and every method here does nothing,
        // including never invoking its callback.
        criteriaService = CriteriaService()
        // Disposing cancels every request still in flight, so their callbacks never fire. A
        // disposed CompositeDisposable also disposes anything added to it later, so a new one must
        // replace it.
        compositeDisposable.dispose()
        compositeDisposable = CompositeDisposable()
    }
}
