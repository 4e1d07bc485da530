/*
 * Shows the analysis criteria handed in by the caller, lets the user open an editor for one of
 * them, and passes that editor's result back to the caller. onCreate reads the CriteriaBarItems
 * extra and turns its items, plus an optional date-origin row, into adapter rows. A tap on a row
 * makes the adapter call criteriaBarItemSelected or dateOriginSelected, which picks a child
 * activity by item type and launches it with REQUEST_CRITERIA. onActivityResult then forwards a
 * RESULT_CRITERIA_SELECTED result and its data unchanged and closes this screen, so one selection
 * ends the whole flow.
 */
package com.dorrivan.dorrivan.application.analysis.criteria

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.dateOrigin.CriteriaDateOriginActivity
import com.dorrivan.dorrivan.application.analysis.criteria.hierarchy.CriteriaDynamicTimeActivity
import com.dorrivan.dorrivan.application.analysis.criteria.hierarchy.CriteriaHierarchyActivity
import com.dorrivan.dorrivan.application.analysis.criteria.measure.CriteriaMeasureActivity
import com.dorrivan.dorrivan.application.analysis.criteria.storedCriteria.CriteriaStoredCriteriaActivity
import com.dorrivan.dorrivan.helpers.CriteriaSelectionManager
import com.dorrivan.dorrivan.networking.models.CriteriaBarItem
import com.dorrivan.dorrivan.networking.models.CriteriaBarItems
import java.util.Date
import org.jetbrains.anko.startActivityForResult

class CriteriaBarActivity : AppCompatActivity(), CriteriaBarRecyclerViewAdapter.CriteriaBarRecyclerViewAdapterListener {

    companion object {
        /**
         * Equals 1, the same value as Activity.RESULT_FIRST_USER, so it cannot be confused with
         * RESULT_OK (-1) or RESULT_CANCELED (0) coming back from a child.
         */
        const val RESULT_CRITERIA_SELECTED = 1
        /**
         * Every child editor launched here uses this one request code.
         */
        const val REQUEST_CRITERIA = 2

        const val INTENT_CRITERIA_BAR = "criteria_bar"

        const val ARG_CRITERIA = "stored_criteria"
    }

    /**
     * Set once in onCreate from the intent extra and read only while the rows are built.
     */
    private lateinit var criteriaBar: CriteriaBarItems

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_criteria_bar)

        // The caller must supply this extra; without it the cast to a non-null type throws and the
        // activity fails to start.
        criteriaBar = intent.getSerializableExtra(INTENT_CRITERIA_BAR) as CriteriaBarItems
        // A null item list gives no bar rows instead of failing; each criterion becomes one
        // BarItem row, in the order received.
        val criteriaList: MutableList<CriteriaBarRecyclerViewAdapter.Item> = criteriaBar.items?.map { CriteriaBarRecyclerViewAdapter.Item.BarItem(it) }.orEmpty().toMutableList()

        // showDateOrigin is nullable, so null counts as false; when the date row is shown it is
        // always last, and its date may itself be null.
        if (criteriaBar.showDateOrigin == true) {
            val date = criteriaBar.dateOrigin
            criteriaList.add(CriteriaBarRecyclerViewAdapter.Item.DateOrigin(date))
        }

        val recyclerView = findViewById<RecyclerView>(R.id.criteria_bar_list)
        recyclerView.adapter = CriteriaBarRecyclerViewAdapter(criteriaList, this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Finishing without setResult leaves the caller with the platform default,
        // RESULT_CANCELED.
        findViewById<FloatingActionButton>(R.id.apply_btn).setOnClickListener {
            finish()
        }

        // Runs on every onCreate, after the list has been built.
        CriteriaSelectionManager.reset()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code is not checked, so any child that reports RESULT_CRITERIA_SELECTED ends
        // this screen with that data; a cancelled child leaves the bar open for another choice.
        if (resultCode == RESULT_CRITERIA_SELECTED) {
            setResult(RESULT_CRITERIA_SELECTED, data)
            finish()
        }
    }

    private fun showHierarchy(criteriaBarItem: CriteriaBarItem) {
        // A null hierarchy makes the tap do nothing; inside apply the flags are read from the
        // hierarchy, and a null flag counts as false.
        criteriaBarItem.hierarchy?.apply {
            val allowToggleDynamicTimes = useDynamicTime ?: false
            val searchOnly = searchOnly ?: false
            val singleSelect = singleSelect ?: false
            val allowToggleDynamicPeriods = allowToggleDynamicPeriods ?: false
            // Dynamic time wins over searchOnly: when both are set, the dynamic time editor opens.
            if (allowToggleDynamicTimes) {
                // flatMap merges the items of every group into one list, so groups of 2 and 3
                // items give 5; a null group list sends null.
                val times = dynamicTimeItems?.flatMap { it.items }
                startActivityForResult<CriteriaDynamicTimeActivity>(REQUEST_CRITERIA,
                        CriteriaDynamicTimeActivity.INTENT_DYNAMIC_TIMES to times,
                        CriteriaDynamicTimeActivity.INTENT_HIERARCHY_ID to criteriaBarItem.id,
                        CriteriaDynamicTimeActivity.INTENT_ALLOW_DYNAMIC_TOGGLE to allowToggleDynamicPeriods,
                        CriteriaHierarchyActivity.INTENT_SINGLE_SELECT to singleSelect)
            } else {
                // The search-only path sends no time list and no dynamic toggle, only the id and
                // the selection mode.
                if (searchOnly) {
                    startActivityForResult<CriteriaHierarchyActivity>(REQUEST_CRITERIA, CriteriaHierarchyActivity.INTENT_HIERARCHY_ID to criteriaBarItem.id, CriteriaHierarchyActivity.INTENT_SINGLE_SELECT to singleSelect)
                } else {
                    val times = dynamicTimeItems?.flatMap { it.items }
                    startActivityForResult<CriteriaHierarchyActivity>(REQUEST_CRITERIA,
                            CriteriaHierarchyActivity.INTENT_DYNAMIC_TIMES to times,
                            CriteriaHierarchyActivity.INTENT_HIERARCHY_ID to criteriaBarItem.id,
                            CriteriaHierarchyActivity.INTENT_ALLOW_DYNAMIC_TOGGLE to allowToggleDynamicPeriods,
                            CriteriaHierarchyActivity.INTENT_SINGLE_SELECT to singleSelect)
                }
            }
        }
    }

    private fun showMeasureSelector(criteriaBarItem: CriteriaBarItem) {
        // Nothing opens when the item has no measure selector.
        criteriaBarItem.measureSelector?.apply {
            startActivityForResult<CriteriaMeasureActivity>(REQUEST_CRITERIA,
                    CriteriaMeasureActivity.INTENT_CRITERIA_ITEM_ID to criteriaBarItem.id,
                    CriteriaMeasureActivity.INTENT_MEASURES to measures,
                    CriteriaMeasureActivity.INTENT_CURRENT_MEASURE to currentMeasure)
        }
    }

    private fun showStoredCriteria(criteriaBarItem: CriteriaBarItem) {
        startActivityForResult<CriteriaStoredCriteriaActivity>(REQUEST_CRITERIA, CriteriaStoredCriteriaActivity.INTENT_CRITERIA_ITEM_ID to criteriaBarItem.id)
    }

    override fun criteriaBarItemSelected(criteriaBarItem: CriteriaBarItem) {
        // Types not listed here are ignored, so a tap on them does nothing.
        when (criteriaBarItem.type) {
            CriteriaBarItem.CriteriaBarItemType.HIERARCHY, CriteriaBarItem.CriteriaBarItemType.USER_DIMENSION -> showHierarchy(criteriaBarItem)
            CriteriaBarItem.CriteriaBarItemType.MEASURE_SELECTOR -> showMeasureSelector(criteriaBarItem)
            CriteriaBarItem.CriteriaBarItemType.STORED_CRITERIA -> showStoredCriteria(criteriaBarItem)
            else -> return
        }
    }

    override fun dateOriginSelected(currentDate: Date?) {
        // The current date, which may be null, is passed so the editor can start from it.
        startActivityForResult<CriteriaDateOriginActivity>(REQUEST_CRITERIA, CriteriaDateOriginActivity.INTENT_CURRENT_DATE to currentDate)
    }
}
