/*
 * Shows the measures handed in by the launching screen, marks the current one, and on a tap asks
 * CriteriaService to switch the criteria item to that measure. onCreate reads three intent extras
 * and passes them to CriteriaMeasureRecyclerViewAdapter, which calls back into onMeasureSelected.
 * A successful change goes back to the caller under CriteriaBarActivity.ARG_CRITERIA with
 * RESULT_CRITERIA_SELECTED, and the screen closes. On failure the screen stays open.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.measure

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.CriteriaBarActivity
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.networking.models.CriteriaBarItem
import com.dorrivan.dorrivan.networking.services.CriteriaService
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

class CriteriaMeasureActivity : AppCompatActivity(), CriteriaMeasureRecyclerViewAdapter.CriteriaMeasureRecyclerViewAdapterListener {

    /**
     * Nullable: if the extra is absent, taps in onMeasureSelected do nothing.
     */
    private var criteriaItemId: String? = null
    private var measures: List<CriteriaBarItem.Measure> = listOf()
    private var currentMeasure: CriteriaBarItem.Measure? = null
    /**
     * Holds every request started here, so onDestroy can dispose of them all at once.
     */
    private val compositeDisposable = CompositeDisposable()
    private val criteriaService: CriteriaService by lazy {
        CriteriaService()
    }

    companion object {
        const val INTENT_CRITERIA_ITEM_ID = "criteria_id"
        const val INTENT_MEASURES = "measures"
        const val INTENT_CURRENT_MEASURE = "current_measure"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_criteria_measure)
        with (intent) {
            criteriaItemId = getStringExtra(INTENT_CRITERIA_ITEM_ID)
            measures = getSerializableExtra(INTENT_MEASURES) as List<CriteriaBarItem.Measure>
            currentMeasure = getSerializableExtra(INTENT_CURRENT_MEASURE) as CriteriaBarItem.Measure
        }

        findViewById<RecyclerView>(R.id.measures_list).apply {
            adapter = CriteriaMeasureRecyclerViewAdapter(measures, currentMeasure, this@CriteriaMeasureActivity)
            addItemDecoration(DividerItemDecoration(this@CriteriaMeasureActivity, DividerItemDecoration.VERTICAL))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a changeMeasure call that is still pending from reaching setResult or
        // finish on a destroyed activity.
        compositeDisposable.dispose()
    }

    override fun onMeasureSelected(measure: CriteriaBarItem.Measure) {
        // The service receives the measure's name, not its caption. Its success value becomes the
        // result extra read by CriteriaBarActivity.
        criteriaItemId?.let { criteriaItemId ->
            criteriaService.changeMeasure(criteriaItemId, measure.name).subscribe({
                Intent().apply {
                    putExtra(CriteriaBarActivity.ARG_CRITERIA, it)
                }.also {
                    setResult(CriteriaBarActivity.RESULT_CRITERIA_SELECTED, it)
                }
                finish()
            }, {
                Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(it)
            }
            ).addTo(compositeDisposable)
        }
    }


}
