/*
 * Lets the user pick a date on a calendar, sends it to the criteria service, and returns the
 * resulting criteria to the caller with RESULT_CRITERIA_SELECTED. The calendar opens on the date
 * from the intent extra. Tapping a day stores it in selectedDate, and the apply button then calls
 * the service. The subscription is kept in disposable so that onDestroy can cancel a call that is
 * still running when the screen closes.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.dateOrigin

import android.content.Intent
import android.os.Bundle
import android.widget.CalendarView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.CriteriaBarActivity
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.networking.services.CriteriaService
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

class CriteriaDateOriginActivity : AppCompatActivity(), AnkoLogger {

    companion object {
        const val INTENT_CURRENT_DATE = "current_date"
    }

    private val criteriaService: CriteriaService by lazy { CriteriaService() }
    internal var selectedDate: Date? = null
    private var currentDate: Date? = null
    internal var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_criteria_date_origin)

        // Without a date extra the calendar starts on today.
        currentDate = (intent.getSerializableExtra(INTENT_CURRENT_DATE) as? Date)
        val calendarView = findViewById<CalendarView>(R.id.calendarView)
        calendarView.date = currentDate?.time ?: Date().time
        calendarView.setOnDateChangeListener { view, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance()
            // CalendarView reports a zero-based month, as Calendar expects, so the value is passed
            // straight through; hour, minute and second keep the current time of day from
            // getInstance.
            calendar.set(year, month, dayOfMonth)
            selectedDate = calendar.time
            // Writing the date back keeps the tapped day highlighted as the calendar's selection.
            view.date = calendar.time.time
        }

        findViewById<FloatingActionButton>(R.id.apply_date_btn).setOnClickListener {
            val date = selectedDate
            // If no day was tapped, selectedDate is still null even though the calendar shows
            // currentDate, so the screen closes without setting a result.
            if (date == null) {
                finish()
                return@setOnClickListener
            }

            disposable = criteriaService.selectDateOrigin(date).subscribe({
                val intent = Intent().apply { putExtra(CriteriaBarActivity.ARG_CRITERIA, it) }
                setResult(CriteriaBarActivity.RESULT_CRITERIA_SELECTED, intent)
                finish()
            }, {
                // On failure the screen stays open so the user can try again; the error is logged,
                // shown in a toast and recorded in Crashlytics.
                error { it.dorrivanError }
                Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(it)
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending selectDateOrigin call so its callbacks do not run on a finished
        // activity.
        disposable?.dispose()
    }
}
