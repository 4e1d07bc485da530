/*
 * Opens one document in AnalysisWebView and acts as that view's listener, so the page and this
 * activity talk in both directions. onCreate asks DocumentsService to open the document by id and
 * passes the result to onWebViewDocumentUpdated, the same callback the page uses. That callback
 * stores the document, sets the title, rebuilds the tabs and refreshes the menu, while
 * onWebViewLayoutUpdated stores the layout that the more menu and PDF export read. User actions go
 * back to the page through the web view's execute calls. Exports arrive as Maybe<Uri> and are
 * shared through a send chooser, and every subscription is held in one CompositeDisposable that
 * onDestroy clears.
 */
package com.dorrivan.dorrivan.application.analysis

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.print.PrintManager
import android.util.Base64
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.analysis.criteria.CriteriaBarActivity
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.StorageHelper
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.networking.models.Document
import com.dorrivan.dorrivan.networking.models.DorrivanLayout
import com.dorrivan.dorrivan.networking.models.LayoutType
import com.dorrivan.dorrivan.networking.models.VisualActionType
import com.dorrivan.dorrivan.networking.services.DocumentService
import com.dorrivan.dorrivan.networking.services.DocumentsService
import com.dorrivan.dorrivan.networking.services.VisualService
import com.google.android.material.tabs.TabLayout
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Shows one document in the analysis web view, with its tabs, pages, criteria and menus.
 */
class AnalysisActivity : AppCompatActivity(), AnkoLogger,
    AnalysisWebView.AnalysisWebViewListener,
    LayoutSelectorRecyclerViewAdapter.LayoutSelectorOnClickedListener {

    /**
     * ARG_DOCUMENT_ID is the intent extra read in onCreate, and REQUEST_CRITERIA is the request
     * code that onActivityResult matches.
     */
    companion object {
        const val ARG_DOCUMENT_ID = "document_id"
        const val REQUEST_CRITERIA = 1
    }

    private lateinit var webView: AnalysisWebView
    /**
     * This is null when the screen was opened from a hyper-relate link; onWebViewReady then falls
     * back to that extra, and the bookmark action falls back to the file name.
     */
    private var documentId: String? = null
    /**
     * Both document and layout stay null until the service or the page reports them, and the menus
     * and exports check for that before they use them.
     */
    private var document: Document? = null
    private var layout: DorrivanLayout? = null
    /**
     * The dialog is kept so that onLayoutSelected can dismiss it after the adapter reports a pick.
     */
    private var layoutDialog: AlertDialog? = null
    /**
     * The services are lazy, so each one is created on first use, and the lazy delegate returns
     * that same instance on later uses.
     */
    private val documentService by lazy { DocumentService() }
    private val documentsService by lazy { DocumentsService() }
    private val visualService by lazy { VisualService() }
    /**
     * This holds every Rx subscription made by the activity, and onDestroy clears it.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analysis)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        documentId = intent.getStringExtra(ARG_DOCUMENT_ID)
        webView = findViewById(R.id.web_view)
        // The listener must be set before the page can report readiness, documents, layouts or
        // pages.
        webView.listener = this
        // The server opens the document for this session; the page reports it again as it shows it.
        documentId?.let { id ->
            documentsService.openDocument(id)
                .subscribe({ onWebViewDocumentUpdated(it) }, { Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show() })
                .addTo(compositeDisposable)
        }

        // The page buttons only send commands to the page, and onPageSelectorUpdated sets whether
        // each one is enabled.
        findViewById<Button>(R.id.previous_page_btn).setOnClickListener { webView.executeDocumentPrevPage() }
        findViewById<Button>(R.id.next_page_btn).setOnClickListener { webView.executeDocumentNextPage() }

        Tracking.Screens.ANALYSIS.trackAppearing()
    }

    override fun onStop() {
        super.onStop()
        Tracking.Screens.ANALYSIS.trackDisappearing()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes pending requests, so their callbacks no longer run against a destroyed
        // activity.
        compositeDisposable.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Android calls this only when the activity handles the change itself instead of being
        // recreated, so the web view keeps its page and is only told the new orientation.
        webView.updateIsPortrait()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.analysis_menu, menu)
        // Before a document arrives both items are hidden; invalidateOptionsMenu in
        // onWebViewDocumentUpdated reruns this method with the document set.
        menu.findItem(R.id.action_criteria).isVisible = document?.criteriaBar != null
        menu.findItem(R.id.action_more).isVisible = document != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_criteria -> showCriteria()
            // findViewById returns null when the item has no view in the hierarchy, for example
            // when it sits in the overflow, so the toolbar then anchors the popup.
            R.id.action_more -> showMoreMenu(findViewById(R.id.action_more) ?: findViewById(R.id.toolbar))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a criteria selection is forwarded; any other result code, such as a cancel, is
        // ignored.
        if (requestCode == REQUEST_CRITERIA && resultCode == CriteriaBarActivity.RESULT_CRITERIA_SELECTED) {
            data?.getByteArrayExtra(CriteriaBarActivity.ARG_CRITERIA)?.let { webView.executeApplyCriteria(it) }
        }
    }

    private fun showCriteria() {
        // Without a criteria bar nothing happens, which matches the hidden menu item.
        val criteriaBar = document?.criteriaBar ?: return
        Tracking.Events.CRITERIA.track()
        startActivityForResult<CriteriaBarActivity>(REQUEST_CRITERIA, CriteriaBarActivity.INTENT_CRITERIA_BAR to criteriaBar)
    }

    // region Document menu
    private fun showMoreMenu(anchor: View) {
        // This local copy captures the document as it is now, so the click listener acts on that
        // document even if the field changes later.
        val document = document ?: return
        val actions = ShowAnalysisMoreActionItem.actionsForDocument(document, layout)
        PopupMenu(this, anchor).apply {
            // Each item id is its index in actions, which lets the click listener map the item
            // back with actions[it.itemId]; the order argument keeps the list order.
            actions.forEachIndexed { index, action -> menu.add(0, index, index, action.titleId) }
            setOnMenuItemClickListener {
                performMoreAction(actions[it.itemId], document)
                true
            }
        }.show()
    }

    private fun performMoreAction(action: ShowAnalysisMoreActionItem, document: Document) {
        when (action) {
            ShowAnalysisMoreActionItem.SHOW_INFORMATION -> {
                Tracking.Events.SHOW_INFORMATION.track()
                startActivity<AnalysisExplainActivity>(AnalysisExplainActivity.INTENT_FILE_NAME to document.fileName)
            }
            ShowAnalysisMoreActionItem.SHARE_DOCUMENT -> {
                Tracking.Events.SHARE_ANALYSIS.track()
                // The visible web view is saved as a PNG named after the title, and if saving
                // returns null nothing is shared.
                StorageHelper.saveImageExternal(webView.drawToBitmap(), title.toString())?.let { shareFile(it, "image/png") }
            }
            ShowAnalysisMoreActionItem.EXPORT_TO_EXCEL -> {
                Tracking.Events.EXPORT_TO_EXCEL.track()
                shareExport(documentService.exportDocumentAsExcel(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            }
            ShowAnalysisMoreActionItem.PRINT_DOCUMENT -> {
                Tracking.Events.PRINT.track()
                val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                // The print job uses the web view's own print adapter and is named after the
                // title.
                printManager.print(title.toString(), webView.createPrintDocumentAdapter(title.toString()), null)
            }
            ShowAnalysisMoreActionItem.TOGGLE_CHART_ANIMATION -> {
                Tracking.Events.TOGGLE_ANIMATIONS.track()
                // The stored setting is flipped first, and then the page is told through
                // executeSetAnimations.
                defaultSettingsHelper.isChartAnimationDisabled = !defaultSettingsHelper.isChartAnimationDisabled
                webView.executeSetAnimations()
            }
            ShowAnalysisMoreActionItem.SAVE_BOOKMARK -> {
                Tracking.Events.SAVE_BOOKMARK.track()
                startActivity<BookmarkActivity>(BookmarkActivity.INTENT_DOCUMENT_SERVER_ID to (documentId ?: document.fileName))
            }
            ShowAnalysisMoreActionItem.EXPORT_TO_PDF -> {
                Tracking.Events.EXPORT_TO_PDF.track()
                // If the page has not reported a layout, nothing is exported. REPORT layouts use
                // the report PDF; every other type is exported by its layout id.
                val layout = layout ?: return
                shareExport(if (layout.layoutType == LayoutType.REPORT) documentService.documentReportAsPdf()
                            else documentService.exportAsPdf(layout.id), "application/pdf")
            }
            ShowAnalysisMoreActionItem.LAYOUT_SELECTOR -> {
                Tracking.Events.LAYOUT_SELECTOR.track()
                showLayoutSelector(document)
            }
            ShowAnalysisMoreActionItem.AUTOMATIC_LAYOUT -> {
                Tracking.Events.AUTOMATIC_LAYOUT.track()
                webView.executeSetLayoutAutomatic()
            }
            ShowAnalysisMoreActionItem.SHOW_CRITERIA -> showCriteria()
            // Annotating has no action on this screen.
            ShowAnalysisMoreActionItem.ANNOTATE_DOCUMENT -> {}
        }
    }

    private fun showLayoutSelector(document: Document) {
        // Layouts are filtered by the isTablet resource. A null dorrivanDocument gives an empty
        // list, and the dialog then shows no rows.
        val layouts = document.dorrivanDocument?.layoutsEnabledForDevice(resources.getBoolean(R.bool.isTablet)).orEmpty()
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@AnalysisActivity)
            // The current layout is passed so the adapter can tell which one is active, and this
            // activity receives the pick through onLayoutSelected.
            adapter = LayoutSelectorRecyclerViewAdapter(layouts, layout, this@AnalysisActivity)
        }
        layoutDialog = AlertDialog.Builder(this).setView(list).show()
    }

    override fun onLayoutSelected(layout: DorrivanLayout) {
        layoutDialog?.dismiss()
        webView.executeSetLayout(layout.id)
    }
    // endregion

    private fun shareExport(export: Maybe<Uri>, mimeType: String) {
        // On success the file is shared with the given MIME type; on error a toast shows the error
        // text.
        export.subscribe({ uri -> shareFile(uri, mimeType) },
            { Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show() })
            .addTo(compositeDisposable)
    }

    private fun shareFile(uri: Uri, mimeType: String) {
        // The read-permission flag lets the receiving app open the content URI that EXTRA_STREAM
        // carries.
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, null))
    }

    // region AnalysisWebViewListener
    override fun onWebViewReady() {
        // A document id takes precedence over the hyper-relate extra; with neither, the page is
        // left empty.
        documentId?.let { webView.executeShowDocument(it) }
            ?: intent.getStringExtra(BrowseFilesFragment.ARG_HYPER_RELATE_EXTRA)?.let { webView.executeHyperrelate(it) }
    }

    override fun onWebViewJavaScriptAlertPanel(message: String?) {
        message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
    }

    override fun onWebViewShowContextMenu(menuData: ContextMenuData, x: Float, y: Float) {
        // Page actions that createFromMenuAction cannot map are dropped. A Loading row is
        // appended, and the adapter gets its own list of titles, so items and the adapter rows
        // must stay index-aligned for the which argument.
        val items = menuData.actions.mapNotNull { ContextMenuItem.createFromMenuAction(it) }
            .map { AnalysisContextItem.ContextItem(it) }.toMutableList<AnalysisContextItem>()
        items.add(AnalysisContextItem.Loading)
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.title }.toMutableList())

        val dialog = AlertDialog.Builder(this)
            .setAdapter(adapter) { _, which -> performContextAction(items[which], menuData.objectId) }
            .create()
        // The dialog's top-left corner is placed at the x and y passed in by the page.
        dialog.window?.attributes = dialog.window?.attributes?.apply {
            gravity = Gravity.TOP or Gravity.START
            this.x = x.toInt()
            this.y = y.toInt()
        }
        dialog.show()

        // The server's actions for the visual replace the loading row when they arrive.
        visualService.actions(menuData.objectId, menuData.contextMenuAction?.position ?: 0)
            .onErrorReturnItem(listOf())
            .subscribe { actions ->
                items.remove(AnalysisContextItem.Loading)
                // If the server returns no actions, or the request fails (onErrorReturnItem turns
                // that into an empty list), a NoItems row replaces Loading. For example, two page
                // actions and three server actions give rows 0–1 for the page and rows 2–4 for the
                // server.
                items.addAll(actions.map { AnalysisContextItem.VisualActionItem(it) }.ifEmpty { listOf(AnalysisContextItem.NoItems) })
                // The adapter is refilled from items, so a tapped row index still points to the
                // matching entry in items.
                adapter.clear()
                adapter.addAll(items.map { it.title })
            }.addTo(compositeDisposable)
    }

    private fun performContextAction(item: AnalysisContextItem, objectId: String) {
        // Loading and NoItems rows fall through to else and do nothing.
        when (item) {
            is AnalysisContextItem.ContextItem ->
                if (item.contextMenuItem.action == ContextMenuItem.Action.EXPORT_TO_EXCEL) {
                    Tracking.Events.EXPORT_TO_EXCEL.track()
                    shareExport(visualService.excelExport(objectId), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                } else {
                    webView.executeSimpleAction(objectId, item.contextMenuItem.action.value)
                }
            is AnalysisContextItem.VisualActionItem -> item.visualAction.content?.let {
                when (item.visualAction.type) {
                    VisualActionType.URL -> onOpenUrl(Uri.parse(it))
                    VisualActionType.DRILL_THROUGH -> webView.executeHyperrelate(it)
                }
            }
            else -> {}
        }
    }

    override fun onWebViewDocumentUpdated(document: Document) {
        this.document = document
        // The explanation title is preferred, and the file name is used only when there is none.
        title = document.explanation?.title ?: document.fileName
        invalidateOptionsMenu()

        val tabLayout = findViewById<TabLayout>(R.id.analysis_tabs)
        // The old listener is removed before tabs are removed and added, and the new one is
        // attached only after they are added. Rebuilding the tabs therefore never sends
        // executeSetTab to the page.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.removeAllTabs()
        // Text and tag are both the tabId, and onTabSelected reads the tag back.
        document.tabs.orEmpty().forEach { tabLayout.addTab(tabLayout.newTab().setText(it.tabId).setTag(it.tabId)) }
        // With zero or one tab the strip is hidden; for example, two tabs show it.
        tabLayout.visibility = if (document.tabs.orEmpty().size > 1) View.VISIBLE else View.GONE
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                Tracking.Events.TAB_ACTIVATED.track()
                webView.executeSetTab(tab.tag as String)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onWebViewLayoutUpdated(layout: DorrivanLayout) {
        this.layout = layout
    }

    override fun onPageSelectorUpdated(current: Int, max: Int) {
        // The page calls this on its own thread.
        runOnUiThread {
            // For example, current 1 and max 3 show the selector with the previous button disabled
            // and the next button enabled, while max 1 hides the selector.
            findViewById<View>(R.id.page_selector).visibility = if (max > 1) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.page_text).text = getString(R.string.analysis_view_controller_page, current, max)
            findViewById<Button>(R.id.previous_page_btn).isEnabled = current > 1
            findViewById<Button>(R.id.next_page_btn).isEnabled = current < max
        }
    }

    override fun onOpenUrl(url: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, url))
    }

    override fun onSaveDataUri(data: String, fileName: String) {
        // A data URI reads "data:[<media type>][;base64],<data>".
        val header = data.substringBefore(',')
        // Everything after the first comma is the payload.
        val payload = data.substringAfter(',')
        // Base64 payloads are decoded to raw bytes, and other payloads are percent-decoded text.
        // For example, "data:text/csv,a%2Cb" gives the bytes of "a,b" and the MIME type text/csv.
        val bytes = if (header.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT) else Uri.decode(payload).toByteArray()
        // When the header has no media type, as in "data:;base64,...", the empty result is
        // replaced by application/octet-stream.
        val mimeType = header.removePrefix("data:").substringBefore(';').ifEmpty { "application/octet-stream" }
        // Decoding runs on the caller's thread, and only saving and sharing move to the UI thread.
        runOnUiThread {
            // If saving returns null, nothing is shared.
            StorageHelper.saveFileExternal(bytes, fileName)?.let { shareFile(it, mimeType) }
        }
    }
    // endregion
}
