/*
 * Applies each kind of criteria selector to an opened document and checks the result end to end.
 * select opens the criteria bar from the toolbar, taps a row and awaits the selector that row
 * launches. applied then passes the selector's result to the bar, and the bar's result to the
 * analysis screen, by hand. It also checks that the same bytes reach the page through
 * ApplyCriteriaResult. Assertions read server.lastCriteria, so each sees what the server recorded
 * for the latest application.
 */
package com.dorrivan.dorrivan.application.analysis.criteria

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CalendarView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.AnalysisActivity
import com.dorrivan.dorrivan.application.analysis.criteria.dateOrigin.CriteriaDateOriginActivity
import com.dorrivan.dorrivan.application.analysis.criteria.hierarchy.CriteriaDynamicTimeActivity
import com.dorrivan.dorrivan.application.analysis.criteria.hierarchy.CriteriaHierarchyActivity
import com.dorrivan.dorrivan.application.analysis.criteria.measure.CriteriaMeasureActivity
import com.dorrivan.dorrivan.application.analysis.criteria.storedCriteria.CriteriaStoredCriteriaActivity
import com.dorrivan.dorrivan.application.analysis.lastJs
import com.dorrivan.dorrivan.application.analysis.openDocument
import com.dorrivan.dorrivan.application.analysis.tapText
import com.dorrivan.dorrivan.application.analysis.viewWithText
import com.dorrivan.dorrivan.application.analysis.webView
import com.dorrivan.dorrivan.awaitNext
import com.dorrivan.dorrivan.helpers.ListeningService
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.BiServer
import standin.Host
import standin.HostRunner

@RunWith(HostRunner::class)
class CriteriaTest {
    private val server = BiServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    /**
     * Throws if the server has recorded no criteria yet; it is read fresh on every use.
     */
    private val criteria get() = server.lastCriteria!!

    /** Taps the criteria button, then the criteria bar's row [row]; returns the bar and the selector it opened. */
    private inline fun <reified T : Activity> select(analysis: AnalysisActivity, row: String): Pair<CriteriaBarActivity, T> {
        analysis.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_criteria, 0)
        val bar = awaitNext<CriteriaBarActivity>()
        // The user scrolls the list down to the row.
        val rows = bar.findViewById<RecyclerView>(R.id.criteria_bar_list)
        // When the row is not shown yet, the list scrolls 100 pixels and the block returns false
        // so the wait tries again.
        Host.waitUntil { viewWithText(rows, row) != null || run { rows.scrollBy(0, 100); false } }
        tapText({ rows }, row)
        return bar to awaitNext<T>()
    }

    /** The selector's result goes up through the criteria bar and is applied to the document. */
    private fun applied(analysis: AnalysisActivity, screens: Pair<CriteriaBarActivity, Activity>) {
        val (bar, selector) = screens
        Host.waitUntil { selector.isFinishing }
        // The bytes are read before passing the result on, so the page's script can be compared
        // with exactly what the selector produced.
        val bytes = shadowOf(selector).resultIntent.getByteArrayExtra(CriteriaBarActivity.ARG_CRITERIA)!!
        // The bar receives the selector's result first, and only then hands its own result to the
        // analysis screen.
        Host.returnResult(selector, bar)
        Host.returnResult(bar, analysis)
        Host.waitUntil { analysis.webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().ApplyCriteriaResult(${String(bytes)});" }
    }

    private fun CriteriaHierarchyActivity.searchView(): SearchView {
        // The search item may be added to the menu after the screen opens, hence the wait before
        // expanding it.
        Host.waitUntil { findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search) != null }
        val item = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        item.expandActionView()
        return item.actionView as SearchView
    }

    private fun Activity.box(caption: String) {
        Host.waitUntil { viewWithText(window.decorView, caption) != null }
        var row = viewWithText(window.decorView, caption)!!
        // Climbs from the caption to the nearest ancestor that holds a selection_box, which is the
        // row, then ticks its box.
        while (row.findViewById<View>(R.id.selection_box) == null) row = row.parent as View
        row.findViewById<View>(R.id.selection_box).performClick()
    }

    /** J21: hierarchy members picked by multi-select, search with select all, clear all, a DataWedge scan and a camera scan. */
    @Test
    fun hierarchySelectionsApplyToTheDocument() {
        val analysis = openDocument(server)

        val region = select<CriteriaHierarchyActivity>(analysis, "Region")
        region.second.box("North America")
        region.second.box("Asia")
        region.second.findViewById<View>(R.id.fab_apply).performClick()
        applied(analysis, region)
        // North America and Asia reach the server as member ids 2 and 3.
        assertEquals(listOf(2, 3), criteria.selected("Region"))

        val search = select<CriteriaHierarchyActivity>(analysis, "Region")
        search.second.searchView().setQuery("den", false)
        Host.waitUntil { viewWithText(search.second.window.decorView, "Sweden") != null }
        // No apply button is pressed here; applied only waits for the selector to finish.
        // Selecting all matches of "den" records 11 and 16.
        tapText({ search.second.window.decorView }, "Select All...")
        applied(analysis, search)
        assertEquals(listOf(11, 16), criteria.selected("Region"))

        // A search still on its way when the query is cleared leaves the full list and Clear All.
        val clear = select<CriteriaHierarchyActivity>(analysis, "Region")
        // Responses for the filter path are held back, so the search for "den" is still pending
        // when the query is cleared.
        server.slowRequest = "/criteria/filter/"
        clear.second.searchView().apply { setQuery("den", false); setQuery("", false) }
        Host.runFor(1500)
        // After the late response has had time to arrive, the unfiltered list, with North America,
        // is still shown.
        assertNotNull(viewWithText(clear.second.window.decorView, "North America"))
        server.slowRequest = null
        tapText({ clear.second.window.decorView }, "Clear All...")
        applied(analysis, clear)
        assertEquals(listOf<Int>(), criteria.selected("Region"))

        // A DataWedge scanner hands its scan to the app's service, which passes it on to the open screen.
        val customer = select<CriteriaHierarchyActivity>(analysis, "Customer")
        val searchView = customer.second.searchView()
        val scan = Intent("com.dorrivan.dorrivan.ACTION").putExtra("com.symbol.datawedge.data_string", "Bike World")
        // Building, creating and starting the service runs it in the test. The scan text then
        // shows up as the open selector's search query.
        Robolectric.buildIntentService(ListeningService::class.java, scan).create().startCommand(0, 1)
        Host.waitUntil { searchView.query.toString() == "Bike World" }
        customer.second.box("Bike World")
        customer.second.findViewById<View>(R.id.fab_apply).performClick()
        applied(analysis, customer)
        assertEquals(listOf(502), criteria.selected("Customer"))

        // The camera reads a product's barcode; the product is single-select.
        val product = select<CriteriaHierarchyActivity>(analysis, "Product")
        // Called for its wait and to expand the search view before the scan is handed in; the
        // returned view is not used.
        product.second.searchView()
        // The result goes straight to handleResult without the camera. The Road Bikes row is then
        // ticked, and the server records member 112.
        product.second.handleResult(Result("5700000000112", null, null, BarcodeFormat.EAN_13))
        product.second.box("Road Bikes")
        product.second.findViewById<View>(R.id.fab_apply).performClick()
        applied(analysis, product)
        assertEquals(listOf(112), criteria.selected("Product"))
    }

    /** J21: a dynamic period, a measure, stored criteria and a date origin, each applied to the document. */
    @Test
    fun otherSelectorsApplyToTheDocument() {
        val analysis = openDocument(server)

        val period = select<CriteriaDynamicTimeActivity>(analysis, "Period")
        tapText({ period.second.window.decorView }, "Last month")
        applied(analysis, period)
        // The period is recorded by its key, "lastmonth", not by the row's caption.
        assertEquals("lastmonth", criteria.dynamicTime("Period"))

        val measure = select<CriteriaMeasureActivity>(analysis, "Measure")
        tapText({ measure.second.window.decorView }, "Profit")
        applied(analysis, measure)
        assertEquals("Profit", criteria.measure)

        val stored = select<CriteriaStoredCriteriaActivity>(analysis, "Saved filters")
        tapText({ stored.second.window.decorView }, "Nordic countries")
        applied(analysis, stored)
        // A stored filter records its own id and also sets the Region members 11, 16 and 17.
        assertEquals("nordics", criteria.storedCriteria)
        assertEquals(listOf(11, 16, 17), criteria.selected("Region"))

        // The date origin is the bar's last row.
        analysis.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_criteria, 0)
        val bar = awaitNext<CriteriaBarActivity>()
        val rows = bar.findViewById<RecyclerView>(R.id.criteria_bar_list)
        Host.waitUntil { rows.adapter != null }
        // Scrolls to the last adapter position and waits until its view holder is bound, since the
        // click needs a laid-out row.
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        Host.waitUntil { rows.findViewHolderForAdapterPosition(rows.adapter!!.itemCount - 1) != null }
        rows.findViewHolderForAdapterPosition(rows.adapter!!.itemCount - 1)!!.itemView.performClick()
        val origin = awaitNext<CriteriaDateOriginActivity>()
        // Calendar.MARCH is the zero-based month 2, which is why the check below uses 3 in
        // LocalDate.of.
        pickDay(origin.findViewById(R.id.calendarView), 2024, Calendar.MARCH, 15)
        origin.findViewById<View>(R.id.apply_date_btn).performClick()
        applied(analysis, bar to origin)
        // The stored origin is converted to a local date in the system zone, so only the day is
        // compared.
        assertEquals(LocalDate.of(2024, 3, 15), criteria.dateOrigin.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
    }

    /** The user taps a day in the calendar: its date change listener hears of it. */
    private fun pickDay(calendar: CalendarView, year: Int, month: Int, day: Int) {
        // The listener lives on CalendarView's delegate. Reflection reads mDelegate, then searches
        // the delegate's class and its superclasses for mOnDateChangeListener; firstNotNullOf
        // throws if none declares it.
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        val field = generateSequence<Class<*>>(delegate.javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == "mOnDateChangeListener" } }
        (field.apply { isAccessible = true }.get(delegate) as CalendarView.OnDateChangeListener).onSelectedDayChange(calendar, year, month, day)
    }
}
