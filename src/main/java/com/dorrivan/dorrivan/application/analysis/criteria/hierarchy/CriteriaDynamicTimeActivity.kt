/*
 * Lists the dynamic time periods of one hierarchy, as passed in the intent, and lets the user pick
 * one. The pick is sent to the criteria service, and the returned criteria is handed back with
 * RESULT_CRITERIA_SELECTED. When the caller allows toggling, a segment control appears; its static
 * button marks the hierarchy as not in dynamic time mode in CriteriaSelectionManager and swaps
 * this screen for CriteriaHierarchyActivity, which passes its result on to the original caller.
 * The adapter reports each tap through onDynamicTimeSelected.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.hierarchy

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.CriteriaBarActivity
import com.dorrivan.dorrivan.application.analysis.criteria.storedCriteria.CriteriaDynamicTimeRecyclerViewAdapter
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.CriteriaSelectionManager
import com.dorrivan.dorrivan.networking.models.CriteriaBarItem
import com.dorrivan.dorrivan.networking.services.CriteriaService
import io.reactivex.rxjava3.disposables.Disposable

class CriteriaDynamicTimeActivity : AppCompatActivity(),
    CriteriaDynamicTimeRecyclerViewAdapter.CriteriaDynamicTimeRecyclerViewAdapterListener {

    companion object {
        const val INTENT_ALLOW_DYNAMIC_TOGGLE = "allow_toggle_dynamic_periods"
        const val INTENT_DYNAMIC_TIMES = "dynamic_times"
        const val INTENT_HIERARCHY_ID = "hierarchy_id"
    }

    /**
     * Read from the intent only so it can be forwarded unchanged to CriteriaHierarchyActivity.
     */
    private var singleSelect: Boolean = false
    /**
     * Stays empty when the intent carries no dynamic times, so the list shows nothing.
     */
    private var dynamicTimes: List<CriteriaBarItem.Hierarchy.DynamicTimeItem> = listOf()
    private var allowToggleDynamicPeriods: Boolean = false
    /**
     * When this is null, taps on a period do nothing, and switching to static skips the mode
     * update.
     */
    private var hierarchyId: String? = null

    private val criteriaService: CriteriaService by lazy { CriteriaService() }
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_criteria_dynamic_time)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        intent.also {
            hierarchyId = it.getStringExtra(INTENT_HIERARCHY_ID)
            allowToggleDynamicPeriods = it.getBooleanExtra(
                INTENT_ALLOW_DYNAMIC_TOGGLE,
                false
            )
            singleSelect = it.getBooleanExtra(CriteriaHierarchyActivity.INTENT_SINGLE_SELECT, false)
            // Both the presence and non-null checks must pass before the unchecked cast, which
            // expects an ArrayList.
            if (it.hasExtra(INTENT_DYNAMIC_TIMES) && it.getSerializableExtra(
                    INTENT_DYNAMIC_TIMES
                ) != null
            ) {
                dynamicTimes =
                    (it.getSerializableExtra(INTENT_DYNAMIC_TIMES) as ArrayList<CriteriaBarItem.Hierarchy.DynamicTimeItem>).toList()
            }
        }


        // The toggle is shown only when the caller allows it; otherwise its visibility is left as
        // the layout sets it.
        if (allowToggleDynamicPeriods) {
            findViewById<Group>(R.id.segment_control).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btn_static).setOnClickListener {
            Intent(
                this,
                CriteriaHierarchyActivity::class.java
            ).apply {
                // This screen finishes right away, so forwarding sends the hierarchy screen's
                // result to the activity that started this one.
                addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                putExtra(INTENT_HIERARCHY_ID, hierarchyId)
                putExtra(INTENT_ALLOW_DYNAMIC_TOGGLE, allowToggleDynamicPeriods)
                putExtra(CriteriaHierarchyActivity.INTENT_SINGLE_SELECT, singleSelect)
                // Copied into an ArrayList so the list can travel as a Serializable extra, and the
                // hierarchy screen gets the same periods back.
                putExtra(INTENT_DYNAMIC_TIMES, ArrayList(dynamicTimes))
                // The mode is recorded before the new screen starts, so it already reads as
                // static.
                hierarchyId?.let {
                    CriteriaSelectionManager.setDynamicTimeMode(
                        hierarchyId = it,
                        isDynamicTime = false
                    )
                }

                startActivity(this)
                // Finishing swaps this screen for the static one instead of stacking the two.
                finish()
            }
        }


        findViewById<RecyclerView>(R.id.dynamic_time_list).apply {
            // The adapter receives the list read once in onCreate and reports taps to this
            // activity.
            adapter = CriteriaDynamicTimeRecyclerViewAdapter(dynamicTimes, this@CriteriaDynamicTimeActivity)

            addItemDecoration(
                DividerItemDecoration(
                    this@CriteriaDynamicTimeActivity,
                    DividerItemDecoration.VERTICAL
                )
            )
        }
    }

    override fun onDynamicTimeSelected(dynamicTime: CriteriaBarItem.Hierarchy.DynamicTimeItem) {
        hierarchyId?.also {
            // Each tap starts a new request and stores its subscription here, replacing the
            // previous reference.
            disposable =
                criteriaService.selectDynamicTimeInHierarchy(hierarchy = it, dynamicTimeId = dynamicTime.id)
                    .subscribe({
                        val intent = Intent().apply { putExtra(CriteriaBarActivity.ARG_CRITERIA, it) }
                        setResult(CriteriaBarActivity.RESULT_CRITERIA_SELECTED, intent)
                        finish()
                    }, {
                        Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show()
                        FirebaseCrashlytics.getInstance().recordException(it)
                    })
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels the latest selection request so its callbacks do not run after the activity is
        // destroyed.
        disposable?.dispose()

    }
}
