/*
 * Loads the stored criteria available for one criteria item and lets the user apply one. onCreate
 * reads the item id and closes at once if it is missing. Otherwise it shows the progress bar and
 * asks CriteriaService for the list, attaching the adapter only when the list arrives. A tap calls
 * onStoredCriteriaSelected, which asks the service to select that entry by id. On success it
 * returns the result under CriteriaBarActivity.ARG_CRITERIA with RESULT_CRITERIA_SELECTED.
 * onDestroy disposes of the shared CompositeDisposable.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.storedCriteria

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.CriteriaBarActivity
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.networking.models.StoredCriteria
import com.dorrivan.dorrivan.networking.services.CriteriaService
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

class CriteriaStoredCriteriaActivity : AppCompatActivity(), StoredCriteriaRecyclerViewAdapter.StoredCriteriaRecyclerViewAdapterListener {

    private val criteriaService: CriteriaService by lazy {
        CriteriaService()
    }
    /**
     * Collects the load and select requests so that onDestroy can cancel both.
     */
    private val compositeDisposable = CompositeDisposable()
    private var criteriaItemId: String? = null
    private var allStoredCriteria: List<StoredCriteria>? = null


    companion object {
        const val INTENT_CRITERIA_ITEM_ID = "criteria_id"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_criteria_stored_criteria)
        criteriaItemId = intent.getStringExtra(INTENT_CRITERIA_ITEM_ID)

        // Only the divider is added here. The adapter is set later in the load callback, so the
        // list stays empty until data arrives.
        findViewById<RecyclerView>(R.id.stored_criteria_list).apply {
            addItemDecoration(DividerItemDecoration(this@CriteriaStoredCriteriaActivity, DividerItemDecoration.VERTICAL ))
        }

        // Without an id there is nothing to load, so the elvis branch finishes the activity
        // straight away.
        criteriaItemId?.let { criteriaItemId ->
            setIsLoading(true)

            // Both callbacks hide the progress bar, so it never keeps spinning after the request
            // ends, whatever the outcome.
            val disposable = criteriaService.showAllStoredCriteria(criteriaItemId).subscribe({
                allStoredCriteria = it
                findViewById<RecyclerView>(R.id.stored_criteria_list).apply {
                    adapter = StoredCriteriaRecyclerViewAdapter(it, this@CriteriaStoredCriteriaActivity)
                }
                setIsLoading(false)
            }, {
                setIsLoading(false)
                Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(it)
            })

            disposable.addTo(compositeDisposable)

        } ?: run {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }


    override fun onStoredCriteriaSelected(storedCriteria: StoredCriteria) {
        // Taps are ignored when no item id was given. No progress indicator is shown while this
        // request runs, and on failure the screen stays open for another pick.
        criteriaItemId?.let { itemId ->
            criteriaService.selectStoredCriteria(itemId, storedCriteria.id).subscribe({
                Intent().apply {
                    putExtra(CriteriaBarActivity.ARG_CRITERIA, it)
                }.also {
                    setResult(CriteriaBarActivity.RESULT_CRITERIA_SELECTED, it)
                }
                finish()
            }, {
                Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(it)
            }).addTo(compositeDisposable)

        }
    }

    /**
     * Looks the bar up on each call. True shows it; false removes it from the layout.
     */
    private fun setIsLoading(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).apply {
            visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }
}
