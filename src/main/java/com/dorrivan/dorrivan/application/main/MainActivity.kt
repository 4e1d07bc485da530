/*
 * Runs the main screen, where bottom navigation tabs swap fragments into main_container and each
 * tab change first clears the back stack of folder drill-downs. Folder taps push a child listing,
 * while document taps, deep links and the startup document all open AnalysisActivity through
 * openDocument. Context-menu choices become DocumentsService requests; their failures show a
 * toast, and their subscriptions sit in compositeDisposable until onDestroy clears them. The
 * activity registers as SessionManager's listener in onCreate and unregisters in onDestroy only if
 * it is still the registered one.
 */
package com.dorrivan.dorrivan.application.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.UriUtils
import com.dorrivan.dorrivan.application.account.AboutActivity
import com.dorrivan.dorrivan.application.account.AccountFragment
import com.dorrivan.dorrivan.application.analysis.AnalysisActivity
import com.dorrivan.dorrivan.application.analysis.AnalysisExplainActivity
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesContextActionItem
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment
import com.dorrivan.dorrivan.application.login.LoginActivity
import com.dorrivan.dorrivan.application.search.SearchFilesFragment
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.extensions.replaceFragment
import com.dorrivan.dorrivan.helpers.SessionManager
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType
import com.dorrivan.dorrivan.networking.services.DocumentsService
import com.dorrivan.dorrivan.realmmodels.File
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivity

/**
 * Broadcast action that setStartup sends through LocalBroadcastManager once the server accepts a
 * new startup document.
 */
const val UPDATE_FILES_LIST_INTENT: String = "update-files-list"

/**
 * The main screen: tabs for the pinned folders, the documents, search and the account.
 */
class MainActivity : AppCompatActivity(), AnkoLogger,
    BrowseFilesFragment.OnBrowseFileFragmentInteractionListener,
    AccountFragment.OnAccountInteractionListener,
    SessionManager.SessionManagerListener {

    /**
     * Lazy, so the service is created only on the first refresh or menu action.
     */
    private val documentsService by lazy { DocumentsService() }
    /**
     * Holds refresh and menu-action subscriptions; onDestroy clears them so their callbacks stop
     * after the activity is gone.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // From here on, SessionManager's failed-validation callback reaches onFailedValidation,
        // which sends the user to login.
        SessionManager.sessionManagerListener = this

        val navigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navigation.setOnNavigationItemSelectedListener {
            showTab(it.itemId)
            true
        }

        // Only on first creation: after recreation the fragment manager restores the current tab,
        // and the requested document is not opened a second time. Setting selectedItemId fires the
        // listener above, so showTab runs for the documents tab.
        if (savedInstanceState == null) {
            navigation.selectedItemId = R.id.nav_documents
            openRequestedDocument()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Identity check so a newer MainActivity that already registered itself is not unset when
        // an older instance is destroyed.
        if (SessionManager.sessionManagerListener === this) SessionManager.sessionManagerListener = null
        compositeDisposable.clear()
    }

    private fun showTab(itemId: Int) {
        val fragment: Fragment = when (itemId) {
            // The pinned screen shows the recent folder and each pinned folder as a section.
            R.id.nav_pinned -> BrowseFilesFragment.newInstance(
                listOfNotNull(File.recentFolder()?.id) + File.pinnedFiles().map { it.id }, true, true)
            R.id.nav_search -> SearchFilesFragment.newInstance()
            R.id.nav_account -> AccountFragment.newInstance()
            else -> BrowseFilesFragment.newInstance(File.rootFiles().map { it.id }, true)
        }
        // Pops every back-stack entry so folders opened in the previous tab do not stay under the
        // new tab's fragment.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        replaceFragment(fragment, R.id.main_container)
    }

    /**
     * A document named by a deep link or a notification opens first; otherwise the startup
     * document does.
     */
    private fun openRequestedDocument() {
        val link = intent.getStringExtra("link")?.let { Uri.parse(it) }
        // A monitor link is accepted in either form: the monitor name as the host, or as the first
        // path segment under another host.
        val isMonitorLink = link != null &&
                (link.host == UriUtils.HOST_MONITOR || link.pathSegments.firstOrNull() == UriUtils.HOST_MONITOR)
        // An explicit file extra takes priority over an id derived from the link.
        val fileToLoad = intent.getStringExtra(BrowseFilesFragment.ARG_FILE_TO_LOAD_EXTRA) ?: UriUtils.uriToVfsId(link)
        // Without an explicit extra, the whole link string is used, but only when it is a monitor
        // link.
        val hyperRelate = intent.getStringExtra(BrowseFilesFragment.ARG_HYPER_RELATE_EXTRA)
            ?: link?.takeIf { isMonitorLink }?.toString()

        // Order of precedence: a file id, then a hyper-relate analysis, then the saved startup
        // document; an empty startup id opens nothing.
        when {
            fileToLoad != null -> openDocument(fileToLoad)
            hyperRelate != null -> startActivity<AnalysisActivity>(BrowseFilesFragment.ARG_HYPER_RELATE_EXTRA to hyperRelate)
            else -> defaultSettingsHelper.startUpDocumentId?.takeIf { it.isNotEmpty() }?.let { openDocument(it) }
        }
    }

    private fun openDocument(serverId: String) {
        startActivity<AnalysisActivity>(AnalysisActivity.ARG_DOCUMENT_ID to serverId)
    }

    // region OnBrowseFileFragmentInteractionListener
    override fun onFileSelected(file: File) {
        if (file.fileType == VFSItemDocumentType.FOLDER) {
            // Children are listed in sortIndex order; a folder whose children are null gives an
            // empty listing.
            val childIds = file.children?.sort("sortIndex")?.map { it.id } ?: listOf()
            replaceFragment(BrowseFilesFragment.newInstance(childIds, false), R.id.main_container, file.caption)
        } else {
            openDocument(file.serverId)
        }
    }

    override fun onFileMoreActionsSelected(file: File, sourceView: View) {
        val actions = BrowseFilesContextActionItem.getActionsForFile(file)
        PopupMenu(this, sourceView).apply {
            // Each item's id is its index in actions, which lets the click listener map the item
            // straight back through actions[it.itemId].
            actions.forEachIndexed { index, action -> menu.add(0, index, index, action.textId) }
            setOnMenuItemClickListener {
                performAction(actions[it.itemId], file)
                true
            }
        }.show()
    }

    override fun onLayoutChanged(browseLayoutType: BrowseFilesFragment.BrowseLayoutType) {
        defaultSettingsHelper.preferredBrowseLayoutType = browseLayoutType
    }

    override fun onRefresh(onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        // Success and failure are forwarded to the fragment's callbacks; the subscription is
        // dropped with the others in onDestroy.
        documentsService.refresh().subscribe({ onSuccess() }, { onError(it) }).addTo(compositeDisposable)
    }
    // endregion

    private fun performAction(action: BrowseFilesContextActionItem, file: File) {
        // When the bookmarks or pinned folder is not found, an empty id is passed on.
        val bookmarksFolder = File.bookmarksFolder()?.serverId ?: ""
        val pinnedFolder = File.pinnedFolder()?.serverId ?: ""
        // A folder moves among the pinned ones, wherever its menu was opened.
        val pinnedFile = File.pinnedFiles().find { it.serverId == file.serverId } ?: file

        // Every branch yields a request except SHOW_INFORMATION, which only opens a screen and
        // returns early.
        val request: Single<*> = when (action) {
            BrowseFilesContextActionItem.SHOW_INFORMATION -> {
                startActivity<AnalysisExplainActivity>(AnalysisExplainActivity.INTENT_FILE_NAME to file.serverId)
                return
            }
            BrowseFilesContextActionItem.CREATE_BOOKMARK -> documentsService.createBookmark(file, bookmarksFolder)
            BrowseFilesContextActionItem.REMOVE_BOOKMARK -> documentsService.removeBookmark(file, bookmarksFolder)
            BrowseFilesContextActionItem.LOAD_ON_STARTUP -> setStartup(file.serverId)
            BrowseFilesContextActionItem.DO_NOT_LOAD_ON_STARTUP -> setStartup("")
            BrowseFilesContextActionItem.PIN_FOLDER -> documentsService.pinFolder(file, pinnedFolder)
            BrowseFilesContextActionItem.UNPIN_FOLDER -> documentsService.unpinFolder(file, pinnedFolder)
            // The second argument is the folder that the first is placed before. With pinned order
            // A, B, C, moving B up passes (B, A) and gives B, A, C; if B were first, an empty id
            // is passed.
            BrowseFilesContextActionItem.MOVE_FOLDER_UP ->
                documentsService.movePinnedFolder(file, pinnedFile.before()?.serverId ?: "", pinnedFolder)
            // Moving down is moving the next folder up before this one.
            BrowseFilesContextActionItem.MOVE_FOLDER_DOWN ->
                documentsService.movePinnedFolder(pinnedFile.after() ?: return, file.serverId, pinnedFolder)
        }
        // Success needs no handling here; a failure shows the message from dorrivanError.
        request.subscribe({}, { Toast.makeText(this, it.dorrivanError, Toast.LENGTH_LONG).show() })
            .addTo(compositeDisposable)
    }

    /**
     * The server keeps the startup document; the local copy and the lists follow once it answers.
     */
    private fun setStartup(serverId: String): Single<Unit> {
        // The local setting and the broadcast run only after the server call completes, and an
        // empty id is stored as null. toSingleDefault lets this fit performAction's Single<*>.
        return documentsService.setStartup(serverId).andThen(Completable.fromAction {
            defaultSettingsHelper.startUpDocumentId = serverId.takeIf { it.isNotEmpty() }
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(UPDATE_FILES_LIST_INTENT))
        }).toSingleDefault(Unit)
    }

    // region OnAccountInteractionListener
    override fun onLogOutSelected() {
        Tracking.Events.LOGOUT.track()
        // Ends the session before login opens; finish removes this screen so Back cannot return to
        // it.
        SessionManager.logout()
        startActivity<LoginActivity>()
        finish()
    }

    override fun onChangeServerSelected() {
        Tracking.Events.CHANGE_SERVER.track()
        SessionManager.logout()
        // The flag opens the login screen in server-changing mode.
        startActivity<LoginActivity>(LoginActivity.ARG_CHANGE_SERVER to true)
        finish()
    }

    override fun onAboutSelected() {
        startActivity<AboutActivity>()
    }
    // endregion

    override fun onFailedValidation() {
        // Called when the session fails validation; the user is sent back to login and this screen
        // is closed.
        startActivity<LoginActivity>()
        finish()
    }
}
