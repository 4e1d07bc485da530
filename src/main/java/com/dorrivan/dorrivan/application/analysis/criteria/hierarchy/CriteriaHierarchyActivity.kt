/*
 * Android screen for browsing and picking criteria inside one hierarchy. It reads its setup from
 * intent extras, loads tree items through CriteriaSelectionManager and shows them as
 * CriteriaSection rows in a SectionedRecyclerViewAdapter. Row taps come back through the listener
 * callbacks and toggle ids in two local sets. Those sets are saved on back or before drilling in,
 * and applied by the apply button, which returns criteria bytes as RESULT_FIRST_USER. Typing a
 * search replaces the list with CriteriaService results. Barcodes from the camera or from
 * broadcast intents are written into the search query, which starts a search.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.hierarchy

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.zxing.Result
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.CriteriaBarActivity
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.CriteriaSelectionManager
import com.dorrivan.dorrivan.networking.models.CriteriaBarItem
import com.dorrivan.dorrivan.networking.models.CriteriaState
import com.dorrivan.dorrivan.networking.models.CriteriaTreeItem
import com.dorrivan.dorrivan.networking.services.CriteriaService

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.addTo

import kotlinx.android.synthetic.main.activity_criteria_hierarchy.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.jetbrains.anko.startActivityForResult

/**
 * Serves as the listener for its own CriteriaSection rows and as the camera scanner's result
 * handler, and holds the pending selection changes until they are saved or applied.
 */
class CriteriaHierarchyActivity : AppCompatActivity(), CriteriaSection.CriteriaSectionListener, ZXingScannerView.ResultHandler {

    companion object {
        /**
         * Required extra; when it is absent, onCreate finishes the screen before wiring any views.
         */
        const val INTENT_HIERARCHY_ID = "hierarchy_id"
        /**
         * Optional extra; when present, items are loaded for this item id, which is how
         * showCriteriaTreeItem opens a child level.
         */
        const val INTENT_ITEM_ID = "item_id"
        const val INTENT_SHOW_SEARCH = "show_search"
        /**
         * Read as a serializable List<CriteriaItemSection>; the value is replaced once the first
         * refresh callback calls updateSections.
         */
        const val INTENT_SECTIONS = "criteria_sections"
        const val INTENT_SHOW_SECTIONS = "show_sections"
        const val INTENT_SINGLE_SELECT = "single_select"
        /**
         * Serializable ArrayList of dynamic time items, forwarded unchanged to
         * CriteriaDynamicTimeActivity.
         */
        const val INTENT_DYNAMIC_TIMES = "dynamic_times"
        const val INTENT_ALLOW_DYNAMIC_TOGGLE = "allow_toggle_dynamic_periods"
        /**
         * Bundle key that carries the search query across activity recreation.
         */
        const val SEARCH_TEXT = "search_text"
        /**
         * Broadcast action that carries scanned data; the receiver ignores every other action.
         */
        const val ACTIVITY_INTENT_ZEBRA_ACTION = "com.dorrivan.dorrivan.service.ACTION"
        /**
         * Extra inside such a broadcast that holds the scanned string.
         */
        const val DATAWEDGE_DATA = "com.symbol.datawedge.data_string"
        /**
         * Request code that onRequestPermissionsResult matches to start the camera.
         */
        private const val REQUEST_CAMERA_PERMISSIONS = 3

    }


    private val criteriaService by lazy { CriteriaService() }
    private val compositeDisposable = CompositeDisposable()
    /**
     * Handle to the latest search only, so the next query can cancel it; it is also added to
     * compositeDisposable so that onDestroy disposes it.
     */
    private var searchDisposable: Disposable? = null

    private lateinit var hierarchyId: String
    private var itemId: Int? = null
    private var sections: List<CriteriaItemSection> = listOf()
    private var showSearchButton: Boolean = true
    private var singleSelect = false
    private var showSections = false
    private var allowToggleDynamicPeriods = false
    /**
     * Ids the user switched on locally; together with deselectedIds they override the item's own
     * state in stateForItem, and setIsSelected keeps each id in at most one of the two sets.
     */
    private val selectedIds : MutableSet<Int> = mutableSetOf()
    /**
     * Ids the user switched off locally that were not NONE in the item's own state.
     */
    private val deselectedIds: MutableSet<Int> = mutableSetOf()
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var adapter: SectionedRecyclerViewAdapter? = null

    /**
     * Chooses which bulk action toggle_criteria_button runs: CLEAR_ALL while the full list is
     * shown, SELECT_ALL while search results are shown.
     */
    private var functionTopRowState = FunctionTopRowState.CLEAR_ALL
    private var dynamicTimes: List<CriteriaBarItem.Hierarchy.DynamicTimeItem> = listOf()
    /**
     * Mirror of the query text; the query listener updates it and saved state restores it.
     */
    private var mSearchString = ""

    /**
     * Registered in onStart and unregistered in onStop; any exception thrown while handling a scan
     * is caught and printed instead of crashing the screen.
     */
    private var zebraBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTIVITY_INTENT_ZEBRA_ACTION) {
                try {
                    handleIntentResult(intent)
                } catch (e:Exception) {
                    print("'$e' couldn't handle intent")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_criteria_hierarchy)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        // Nothing can load without a hierarchy id, so the screen closes immediately in that case.
        val incomingHierarchyId = intent.getStringExtra(INTENT_HIERARCHY_ID)

        if (incomingHierarchyId != null) {
            hierarchyId = incomingHierarchyId

        } else {
            finish()
            return
        }

         if(intent.hasExtra(INTENT_ITEM_ID)) {
            // The default of 0 is never used, because hasExtra is checked first.
            itemId = intent.getIntExtra(INTENT_ITEM_ID, 0)
        }

        if(intent.hasExtra(INTENT_SECTIONS)) {
             sections = intent.getSerializableExtra(INTENT_SECTIONS) as List<CriteriaItemSection>
        }
        showSearchButton = intent.getBooleanExtra(INTENT_SHOW_SEARCH, true)
        showSections = intent.getBooleanExtra(INTENT_SHOW_SECTIONS, false)

        singleSelect = intent.getBooleanExtra(INTENT_SINGLE_SELECT, false)

        allowToggleDynamicPeriods = intent.getBooleanExtra(INTENT_ALLOW_DYNAMIC_TOGGLE, false)

        // The extra is cast to ArrayList only when it is present and non-null; otherwise
        // dynamicTimes stays empty.
        if (intent.hasExtra(INTENT_DYNAMIC_TIMES) && intent.getSerializableExtra(INTENT_DYNAMIC_TIMES) != null) {
            dynamicTimes = (intent.getSerializableExtra(INTENT_DYNAMIC_TIMES) as ArrayList<CriteriaBarItem.Hierarchy.DynamicTimeItem>).toList()
        }

        if (allowToggleDynamicPeriods) {
            segment_control.visibility = View.VISIBLE
        }

        fab_apply.setOnClickListener {
            applySelection()
        }

        btn_dynamic.setOnClickListener {
            // Hands over to the dynamic time screen. FLAG_ACTIVITY_FORWARD_RESULT makes its result
            // go to whoever started this screen, and this screen finishes right after. The
            // hierarchy is marked as being in dynamic time mode before the new screen starts.
            val newIntent = Intent(this, CriteriaDynamicTimeActivity::class.java)
            newIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            newIntent.putExtra(INTENT_HIERARCHY_ID, hierarchyId)
            newIntent.putExtra(INTENT_SINGLE_SELECT, singleSelect)
            newIntent.putExtra(INTENT_ALLOW_DYNAMIC_TOGGLE, allowToggleDynamicPeriods)
            newIntent.putExtra(INTENT_DYNAMIC_TIMES, ArrayList(dynamicTimes))

            CriteriaSelectionManager.setDynamicTimeMode(hierarchyId, true)

            startActivity(newIntent)

            finish()
        }


        toggle_criteria_button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                // The bulk action returns its criteria bytes the same way applySelection does:
                // RESULT_FIRST_USER followed by finish.
                val callBack = { criteria: ByteArray ->
                    val intent = Intent()
                    intent.putExtra(CriteriaBarActivity.ARG_CRITERIA, criteria)
                    setResult(RESULT_FIRST_USER, intent)
                    finish()
                }

                // DISABLED falls into the empty branch, so a click in that state does nothing.
                when (functionTopRowState) {
                    FunctionTopRowState.CLEAR_ALL -> {
                        CriteriaSelectionManager.clearAllCriteria(hierarchyId = hierarchyId, callBack = callBack)
                    }
                    FunctionTopRowState.SELECT_ALL -> {
                        CriteriaSelectionManager.selectAllCriteria(hierarchyId = hierarchyId, callBack = callBack)
                    }
                    else -> {
                    }
                }
            }
        })


        // First load of the full list, with the bulk button starting in Clear All mode.
        refreshItems()
        updateFunctionRow(FunctionTopRowState.CLEAR_ALL)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the query text is written here; setupSearchView reruns that query when the menu is
        // built.
        outState.putString(SEARCH_TEXT, mSearchString);
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Read back here so that setupSearchView can expand the search item and run the saved
        // query again.
        mSearchString = savedInstanceState.getString(SEARCH_TEXT, "");
    }

    override fun onResume() {
        super.onResume()
        // Camera results reach handleResult only while the screen is resumed; onPause stops the
        // camera.
        scanner_view.setResultHandler(this)
    }

    override fun onPause() {
        super.onPause()
        scanner_view.stopCamera() // Stop camera on pause
    }

    override fun onStart(){
        super.onStart()
        registerZebraIntentReceiver()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(zebraBroadcastReceiver)
    }

    override fun onBackPressed() {
        // Back first closes a visible scanner. Otherwise the pending selections are sent to
        // CriteriaSelectionManager before the screen leaves.
        if(scanner_view.visibility==View.VISIBLE){
            toggleBarCodeScanner()
        } else {
            saveSelection()
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every subscription, including a search still in flight.
        compositeDisposable.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // When search is hidden, no menu is inflated, so searchMenuItem and searchView stay null
        // and every later use of them goes through null-safe calls.
        if (showSearchButton) {
            menuInflater.inflate(R.menu.search_barcode_menu, menu)
            searchMenuItem = menu?.findItem(R.id.action_search)
            searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                    return true
                }

                // Collapsing the search field also stops and hides the scanner.
                override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                    scanner_view.stopCamera()
                    scanner_view.visibility = View.GONE
                    return true
                }

            })
            setupSearchView(menu)
            return true
        } else {
            return super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_barcode -> {
                toggleBarCodeScanner()
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A child CriteriaHierarchyActivity that applied a selection returns RESULT_FIRST_USER.
        // Its data is passed up and this screen closes, so the whole stack unwinds to the original
        // caller. Any other result code leaves this screen open.
        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER, data)
            finish()
        }
    }

    /**
     * Called from onStart and paired with unregisterReceiver in onStop.
     */
    fun registerZebraIntentReceiver() {
        val filter = IntentFilter()
        filter.addAction(ACTIVITY_INTENT_ZEBRA_ACTION)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // The scans come from the app's own ListeningService. From API 33 a receiver must say
        // whether other apps may reach it; Android 14 throws when a target-34 app does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(zebraBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            this.registerReceiver(zebraBroadcastReceiver, filter)
        }
    }

    private fun setupSearchView(menu: Menu?) {
        val item = menu?.findItem(R.id.action_search)
        searchView = item?.actionView as SearchView

        searchView?.queryHint = getString(R.string.criteria_search_view_controller_searchbar_placeholder)

        // Restores a saved query. The text listener is attached only afterwards, so setQuery here
        // does not trigger a search and performSearch is called directly.
        if(mSearchString.isNotBlank()){
            searchMenuItem?.expandActionView()
            searchView?.setQuery(mSearchString, false)
            performSearch(mSearchString)
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                // Every text change starts a new search. Submit returns false, which leaves
                // SearchView's default handling in place.
                mSearchString = query
                return performSearch(query)
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        searchView?.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                scanner_view.stopCamera()
                scanner_view.visibility = View.GONE
            }
        })
    }

    private fun performSearch(query: String): Boolean {
        // A newer or cleared query drops the answer to the previous search, which may come later.
        searchDisposable?.dispose()
        // An empty query returns to the full hierarchy list and switches the bulk button back to
        // Clear All.
        if (query.isEmpty()) {
            refreshItems()

            updateFunctionRow(FunctionTopRowState.CLEAR_ALL)

            return true
        }

        // Results are shown with section headers forced on, whatever INTENT_SHOW_SECTIONS said,
        // and the bulk button changes to Select All. On error, a toast appears and the list is
        // emptied.
        val disposable = criteriaService.searchInHierarchy(hierarchyId, query).subscribe({ searchItems ->
            val searchSections = CriteriaItemSection.fromSearchItems(searchItems)
            updateSections(searchSections, showSections = true)

            updateFunctionRow(FunctionTopRowState.SELECT_ALL)
        }
        , { error ->
            Toast.makeText(this, error.dorrivanError, Toast.LENGTH_LONG).show()
            updateSections(listOf())
        })

        disposable.addTo(compositeDisposable)
        searchDisposable = disposable

        // Returns true in every case, telling SearchView that the change was handled.
        return true

    }

    private fun updateFunctionRow(state: FunctionTopRowState) {
        functionTopRowState = state

        // DISABLED only turns the button off and keeps whatever label it had before.
        when (state) {
            FunctionTopRowState.SELECT_ALL -> {
                toggle_criteria_button.isEnabled = true
                toggle_criteria_button.isClickable = true
                toggle_criteria_button.text = "Select All..."
            }
            FunctionTopRowState.CLEAR_ALL -> {
                toggle_criteria_button.isEnabled = true
                toggle_criteria_button.isClickable = true
                toggle_criteria_button.text = "Clear All..."
            }
            FunctionTopRowState.DISABLED -> {
                toggle_criteria_button.isEnabled = false
                toggle_criteria_button.isClickable = false
            }
        }
    }

    /**
     * Builds a new adapter on every call instead of updating the old one. A null showSections
     * falls back to the intent value. For example, search passes true, giving hideSection false; a
     * refresh passes null, so with an intent value of false, hideSection becomes true.
     */
    private fun updateSections(sections: List<CriteriaItemSection>, showSections: Boolean? = null) {
        this.sections = sections

        adapter = SectionedRecyclerViewAdapter()

        sections.map {
                    CriteriaSection(it,
                            singleSelect = singleSelect,
                            hideSection = !(showSections ?: this.showSections),
                            listener = this)
                }.forEach {
                    adapter?.addSection(it)
                }

        criteria_hierarchy_list.adapter = adapter
    }

    /**
     * The progress indicator stays visible until the manager's callback delivers the items.
     */
    private fun refreshItems() {
        setIsLoading(true)

        CriteriaSelectionManager.refreshItemsInHierarchy(hierarchyId, itemId) { items: List<CriteriaTreeItem> ->
            val allSections = CriteriaItemSection.fromItems(items)
            updateSections(allSections)
            setIsLoading(false)
        }
    }

    private fun fetchAllItems(moreCriteriaId: Int) {
        setIsLoading(true)

        // Counts as searching only when the view exists and its query is non-empty; a null
        // searchView gives null == true, which is false.
        val isSearching = searchView?.query?.isNotEmpty() == true
        CriteriaSelectionManager.showAllInHierarchy(hierarchyId, itemId, moreCriteriaId, usingFilter = isSearching) { items: List<CriteriaTreeItem> ->
            val allSections = CriteriaItemSection.fromItems(items)
            updateSections(allSections)
            setIsLoading(false)
        }
    }

    private fun saveSelection() {
        // Sends copies of both local sets as lists; the completion callback is empty, so nothing
        // waits for the save to finish.
        CriteriaSelectionManager.saveSelectionsForHierarchy(hierarchyId = hierarchyId,
                                                            selectedIds = selectedIds.toList(),
                                                            deselectedIds = deselectedIds.toList()) {

        }
    }

    private fun applySelection() {
        CriteriaSelectionManager.applySelectionsForHierarchy(hierarchyId = hierarchyId,
                                                             selectedIds = selectedIds.toList(),
                                                             deselectedIds = deselectedIds.toList()) { criteria ->
            val intent = Intent()
            intent.putExtra(CriteriaBarActivity.ARG_CRITERIA, criteria)
            setResult(RESULT_FIRST_USER, intent)
            finish()
        }
    }


    /**
     * Works out the state a row shows. MORE rows always stay MORE. Local choices override the
     * item's own state. For example, an item whose state is NONE but whose id is in selectedIds
     * shows as SELECTED.
     */
    private fun stateForItem(item: CriteriaTreeItem) : CriteriaState {
        if(item.state == CriteriaState.MORE) {
            return CriteriaState.MORE
        }

        if(selectedIds.contains(item.id)){
            return CriteriaState.SELECTED
        } else if (deselectedIds.contains(item.id)){
            return CriteriaState.NONE
        } else {
            return item.state
        }
    }

    /**
     * Toggles based on the effective state: SELECTED becomes NONE, NONE or PARTIALLY_SELECTED
     * becomes SELECTED, and MORE stays MORE. The returned state is what the row then displays.
     */
    private fun selectCriteriaItem(criteriaItem: CriteriaTreeItem) : CriteriaState {
        val state = stateForItem(criteriaItem)

        return when(state) {
            CriteriaState.SELECTED -> {
                setIsSelected(false, criteriaItem)
                CriteriaState.NONE
            }
            CriteriaState.PARTIALLY_SELECTED,
            CriteriaState.NONE -> {
                setIsSelected(true, criteriaItem)
                CriteriaState.SELECTED
            }
            CriteriaState.MORE -> {
                CriteriaState.MORE
            }
        }
    }

    private fun showCriteriaTreeItem(criteriaItem: CriteriaTreeItem) {
        // Opens a child level with only the hierarchy, the item id and the single-select flag.
        // onActivityResult checks only the result code, not request code 2.
        startActivityForResult<CriteriaHierarchyActivity>(2, INTENT_HIERARCHY_ID to hierarchyId, INTENT_ITEM_ID to criteriaItem.id, INTENT_SINGLE_SELECT to singleSelect)
    }

    private fun openCriteriaItem(criteriaItem: CriteriaTreeItem) {
        // The local sets are sent to CriteriaSelectionManager before navigating. A MORE row loads
        // the rest of its list in place; any other row opens a child screen.
        saveSelection()
        when(criteriaItem.state) {
            CriteriaState.MORE -> fetchAllItems(criteriaItem.id)
            else -> showCriteriaTreeItem(criteriaItem)
        }
    }

    private fun setIsSelected(isSelected: Boolean, item: CriteriaTreeItem) {
        val id = item.id
        // In single-select mode deselectedIds always ends empty. Deselecting an item leaves
        // selectedIds as just {0}; selecting item 42 leaves {0, 42}.
        if(singleSelect) {
            deselectedIds.clear()
            selectedIds.clear()
            selectedIds.add(0) // Single select resets the selection to id 0 plus the chosen item

            if(isSelected){
                selectedIds.add(id)
            }
        } else{
            // These comparisons use item.state, the item's own state, not stateForItem. Selecting
            // an item that is already SELECTED therefore only removes it from deselectedIds.
            if(isSelected) {
                if(item.state != CriteriaState.SELECTED) {
                    // If item is currently Not SELECTED (or PARTIALLY_SELECTED) insert id into selectedIds
                    selectedIds.add(id)
                }
                deselectedIds.remove(id)
            } else {
                // Only items not NONE in their own state need an explicit deselection. For
                // example, item 7 with state NONE that is selected and then deselected ends up in
                // neither set.
                if(item.state != CriteriaState.NONE) {
                    deselectedIds.add(id)
                }
                selectedIds.remove(id)
            }
        }
    }

    private fun setIsLoading(isLoading: Boolean) {
        criteria_progress.visibility = if(isLoading) View.VISIBLE else View.GONE
    }

    override fun onOpenCriteriaItem(criteriaItem: CriteriaTreeItem) {
        openCriteriaItem(criteriaItem)
    }

    /**
     * Computes the new state synchronously and hands it straight to the row's callback.
     */
    override fun onSetStateForItem(criteriaItem: CriteriaTreeItem, callBack: (CriteriaState) -> Unit) {
        callBack(selectCriteriaItem(criteriaItem))
    }

    private fun showMissingPermissionsAlert() {
        // The dialog's button opens this app's system settings page; the result of request code
        // 1000 is not handled, because onActivityResult reacts only to RESULT_FIRST_USER.
        val builder = AlertDialog.Builder(this, R.style.AlertDialog)

        builder.setTitle("Not allowed to use camera")
        builder.setMessage("Allow access to camera in settings")
                .setCancelable(true)
                .setPositiveButton("Open settings") { _, _->
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, 1000)
                }

        val alert = builder.create()
        alert.show()
    }

    private fun toggleBarCodeScanner() {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        // A denied camera permission shows the settings dialog instead of the scanner. Otherwise
        // the call toggles: a visible scanner is stopped and hidden. A hidden scanner is made
        // visible 250 ms after the search field has been expanded and unfocused.
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            showMissingPermissionsAlert()
        }
        else {
            if (scanner_view.isVisible) {
                scanner_view.stopCamera()
                scanner_view.visibility = View.GONE
            } else {
                searchMenuItem?.expandActionView()
                searchView?.clearFocus()

                Handler().postDelayed({
                    scanner_view.visibility = View.VISIBLE
                    requestCameraPermission()
                }, 250)

            }
        }

    }

    private fun requestCameraPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA)

        // Asks for the permission only when no rationale is due. The camera itself starts only in
        // onRequestPermissionsResult, after a grant.
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)

        if(!showRationale)
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CAMERA_PERMISSIONS -> {
                // firstOrNull treats an empty grantResults array, as in a cancelled request, as
                // not granted.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
                    scanner_view.startCamera()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun handleResult(rawResult: Result?) {
        // Null results are ignored. A code already present in the query is not added again, but
        // the preview is still resumed so that scanning continues after each result.
        val rawCode = rawResult?.text
        if(rawCode != null) {
            val currentQueryText = searchView?.query

            if ((currentQueryText != null) && currentQueryText.contains(rawCode)) {
                scanner_view.resumeCameraPreview(this)
                return
            }

            insertScanResult(rawCode)

            playScanSound()

            scanner_view.resumeCameraPreview(this)
        }
    }

    private fun handleIntentResult(initiatingIntent: Intent) {
        val rawData = initiatingIntent.getStringExtra(DATAWEDGE_DATA)

        var currentTxt = searchView?.query.toString()

        // Removes every case-insensitive copy of the scanned value from the query, then appends
        // the value once. For example, query "abc 123" with scan "ABC" becomes "123 ABC". setQuery
        // with submit set to true changes the text, which triggers a search.
        if(currentTxt.isNotEmpty() && currentTxt != rawData){
            while(rawData != null && currentTxt.contains(rawData, true)){
                currentTxt = currentTxt.replace(rawData, "", true)
            }
            currentTxt = currentTxt.trim()

            if(currentTxt.isEmpty()) {
                searchView?.setQuery(rawData, true)
            } else {
                searchView?.setQuery("$currentTxt $rawData", true)
            }
        } else {
            searchView?.setQuery(rawData, true)
        }
    }

    /**
     * Appends the camera scan after a space, or sets it alone when the query is empty. For
     * example, "A1" followed by a scan of "B2" becomes "A1 B2".
     */
    private fun insertScanResult(input: String) {
        val currentSearchString = searchView?.query
        if (currentSearchString == null || currentSearchString.isEmpty()) {
            searchView?.setQuery(input, true)

            return
        }

        searchView?.setQuery("$currentSearchString $input", true)
    }

    private fun playScanSound() {
        // Plays on the system stream at volume 100 of the generator's 0–100 range.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_SYSTEM, 100)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP)
        // The beep is short; its generator is released once it has played.
        Handler().postDelayed({ toneGenerator.release() }, 500)
    }
}
