/*
 * Shows a set of files, picked by id from the session Realm, in a RecyclerView as a plain list or
 * grid, or as sectioned pinned groups. newInstance packs the ids and flags into arguments,
 * onCreate reads them back, and onCreateView builds the list through setupRecyclerView. A local
 * broadcast on UPDATE_FILES_LIST_INTENT either rebuilds the layout, when it carries a layout
 * extra, or only redraws the current adapter. The host activity must implement the interaction
 * listener: onAttach checks it, and the fragment reports clicks, layout picks and refresh requests
 * to it. onDetach undoes what onCreate and setupRecyclerView registered.
 */
package com.dorrivan.dorrivan.application.browsefiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.main.UPDATE_FILES_LIST_INTENT
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.SpacesItemDecoration
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.realmmodels.File

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.realm.RealmResults

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

/**
 * A fragment representing a list of Items.
 *
 * Activities containing this fragment MUST implement the [OnBrowseFileFragmentInteractionListener]
 * interface.
 */
class BrowseFilesFragment : Fragment(), AnkoLogger {

    /**
     * Set in onAttach and cleared in onDetach, so callbacks made outside that window reach no one.
     */
    private var listener: OnBrowseFileFragmentInteractionListener? = null
    /**
     * Ids from the arguments; the files query matches rows against these but orders by sortIndex,
     * not by the order of this list.
     */
    private var fileIds: List<String> = emptyList()
    /**
     * Kept only so its change listener can be removed before a rebuild and in onDetach.
     */
    private var pinnedFiles: RealmResults<File>? = null
    private var isRoot = false
    private var isShowingPinnedFiles: Boolean = false
    private var pinnedRecentFiles: RealmResults<File>? = null
    /**
     * Starts as GRID and is then overwritten by the argument, a menu pick or a layout broadcast.
     */
    private var layoutType = BrowseLayoutType.GRID

    /**
     * Runs a fresh query on every read. Each read after a data change therefore sees current rows,
     * and ids with no matching row are simply absent.
     */
    private val files: RealmResults<File>
        get() {
            val realm = RealmHelper.sessionRealm
            return realm
                .where(File::class.java)
                .`in`("id", fileIds.toTypedArray())
                .sort("sortIndex")
                .findAll()
        }

    /**
     * This fragment also receives its own broadcast from sendMessageToUpdateLayout, so the layout
     * rebuild for the sender also happens here.
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra(ARG_LAYOUT)) {
                layoutType = intent.getSerializableExtra(ARG_LAYOUT) as BrowseLayoutType
                // view is null before onCreateView or after the view is destroyed; the broadcast
                // is then ignored.
                view?.let { view ->
                    setupRecyclerView(
                        view.findViewById(R.id.file_list),
                        view.findViewById(R.id.empty_list_text)
                    )
                }
                return
            }
            // An intent without a layout extra keeps the layout and adapter and only asks the
            // adapter to rebind.
            view?.let { view ->
                view.findViewById<RecyclerView>(R.id.file_list)?.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Arguments store the constant's name, while the broadcast carries the enum itself as a
     * serializable extra.
     */
    enum class BrowseLayoutType(val value: Int) {
        LIST(0), GRID(1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            fileIds = it.getStringArrayList(ARG_FILE_IDS)!!
            isRoot = it.getBoolean(ARG_IS_ROOT)
            isShowingPinnedFiles = it.getBoolean(ARG_IS_PINNED_FILES)
            // A missing key falls back to GRID; a stored name that matches no constant makes
            // valueOf throw IllegalArgumentException.
            layoutType =
                BrowseLayoutType.valueOf(it.getString(ARG_LAYOUT, BrowseLayoutType.GRID.name))
        }
        // Registered here and unregistered in onDetach, so the receiver outlives any single view
        // of this fragment.
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(messageReceiver, IntentFilter(UPDATE_FILES_LIST_INTENT))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.more_menu, menu)
    }

    /**
     * React to the user picking a layout or refresh from the menu
     *
     * @param item the item selected
     * @return whether the item was handled
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.more_grid -> {
                // The listener hears every pick, but the broadcast is sent only when the layout
                // really changes. Picking GRID while already in GRID rebuilds nothing.
                val isChanged = layoutType != BrowseLayoutType.GRID
                layoutType = BrowseLayoutType.GRID
                listener?.onLayoutChanged(layoutType)
                if (isChanged) sendMessageToUpdateLayout()
            }
            R.id.more_list -> {
                val isChanged = layoutType != BrowseLayoutType.LIST
                layoutType = BrowseLayoutType.LIST
                listener?.onLayoutChanged(layoutType)
                if (isChanged) sendMessageToUpdateLayout()
            }
            R.id.more_refresh -> refresh()
            else -> return false
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_file_list, container, false)

        with(view) {
            setupRecyclerView(findViewById(R.id.file_list), findViewById(R.id.empty_list_text))
            findViewById<SwipeRefreshLayout>(R.id.browse_files_swipe_refresh).setOnRefreshListener {
                refresh()
            }
        }

        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails at attach time, not at the first
        // click.
        listener = when (context) {
            is OnBrowseFileFragmentInteractionListener -> context
            else -> throw RuntimeException("$context must implement OnBrowseFileFragmentInteractionListener")
        }

        // Paired with the matching trackDisappearing call in onDetach.
        if (isShowingPinnedFiles) {
            Tracking.Screens.PINNED.trackAppearing()
        } else {
            Tracking.Screens.DOCUMENTS.trackAppearing()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only a plain grid depends on orientation. A phone in portrait gets 2 columns; a tablet or
        // landscape gets 4. Pinned sections keep the columns that setPinnedSections gives them.
        if (layoutType == BrowseLayoutType.GRID && !isShowingPinnedFiles) {
            val isTablet = resources.getBoolean(R.bool.isTablet)
            val portrait =
                resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.file_list)
            (recyclerView.layoutManager as GridLayoutManager).spanCount =
                if (portrait && !isTablet) 2 else 4
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // The listeners capture the RecyclerView, so they are dropped here to stop rebuilds after
        // detach.
        pinnedFiles?.removeAllChangeListeners()
        pinnedRecentFiles?.removeAllChangeListeners()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(messageReceiver)
        }
        if (isShowingPinnedFiles) {
            Tracking.Screens.PINNED.trackDisappearing()
        } else {
            Tracking.Screens.DOCUMENTS.trackDisappearing()
        }
    }

    private fun sendMessageToUpdateLayout() {
        val intent = Intent(UPDATE_FILES_LIST_INTENT)
        intent.putExtra(ARG_LAYOUT, layoutType)
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
    }

    private fun setupRecyclerView(recyclerView: RecyclerView, emptyListTextView: TextView?) {
        // One query result serves the whole setup; the change listeners below read this.files
        // again to get a fresh result.
        val files = files

        val portrait =
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val isTablet = resources.getBoolean(R.bool.isTablet)

        // Decided once per setup; change listeners rebuild sections but do not update this text.
        emptyListTextView?.visibility =
            if (files.isNotEmpty()) View.GONE else View.VISIBLE
        // For example, a phone in portrait gets 2 columns, and the same phone in landscape gets 4.
        // A tablet gets 4 in either orientation.
        val layoutManager = when (layoutType) {
            BrowseLayoutType.LIST -> LinearLayoutManager(recyclerView.context)
            BrowseLayoutType.GRID -> GridLayoutManager(
                recyclerView.context,
                if (portrait && !isTablet) 2 else 4
            )
        }
        recyclerView.layoutManager = layoutManager
        // Both branches use the single lazy spacesItemDecoration instance, so the remove in LIST
        // matches what GRID added.
        when (layoutType) {
            BrowseLayoutType.LIST -> recyclerView.removeItemDecoration(spacesItemDecoration)
            BrowseLayoutType.GRID -> recyclerView.addItemDecoration(spacesItemDecoration)
        }

        (recyclerView.layoutManager as? GridLayoutManager)?.spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = 1
            }

        if (isShowingPinnedFiles) {
            // A rebuilt view drops the listeners that redrew the view before it.
            pinnedFiles?.removeAllChangeListeners()
            pinnedRecentFiles?.removeAllChangeListeners()
            pinnedFiles = files
            // The isAdded and activity checks keep a late Realm notification from touching
            // resources after the fragment has left its activity.
            pinnedFiles?.addChangeListener { _, _ ->
                if (isAdded && activity != null) {
                    setPinnedSections(recyclerView, this.files)
                    recyclerView.invalidate()
                }
            }

            // Changes to the recent-files query also rebuild the sections, using the current
            // pinned files.
            pinnedRecentFiles = File.recentFiles()
            pinnedRecentFiles?.addChangeListener { _, _ ->
                if (isAdded && activity != null) {
                    setPinnedSections(recyclerView, this.files)
                    recyclerView.invalidate()
                }
            }
            setPinnedSections(recyclerView, files)
        } else
            recyclerView.adapter = FileRecyclerViewAdapter(files, layoutType, listener)
    }

    /**
     * Lazy so resources are read only once the fragment is attached; one instance is reused across
     * rebuilds.
     */
    private val spacesItemDecoration: SpacesItemDecoration by lazy {
        SpacesItemDecoration(resources.getDimensionPixelSize(R.dimen.grid_item_spacing))
    }

    /**
     * Builds a new sectioned adapter on every call, with one PinnedSection for each file passed
     * in.
     */
    private fun setPinnedSections(recyclerView: RecyclerView, files: List<File>) {
        val sectionAdapter = SectionedRecyclerViewAdapter()
        // The recent folder (a root folder) comes first, then the pinned folders in their order:
        // sortIndex alone would mix the root's index in with the pinned folder's indexes.
        files.sortedBy { it.parent != null }.map { PinnedSection(it, layoutType, listener) }
            .forEach { sectionAdapter.addSection(it) }

        // Replacing the adapter drops the previous sections entirely instead of updating them.
        recyclerView.adapter = sectionAdapter

        (recyclerView.layoutManager as? GridLayoutManager)?.let { gridLayoutManager ->
            val isTablet = resources.getBoolean(R.bool.isTablet)
            // Ignores orientation: a phone gets 2 columns even in landscape.
            // onConfigurationChanged skips pinned views, so this count stays.
            gridLayoutManager.spanCount = if (isTablet) 4 else 2
            // Headers and footers span the full row
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // A header or footer takes the full row, 4 columns on a tablet and 2 otherwise,
                // while each item takes 1.
                override fun getSpanSize(position: Int) =
                    when (sectionAdapter.getSectionItemViewType(position)) {
                        SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER,
                        SectionedRecyclerViewAdapter.VIEW_TYPE_FOOTER ->
                            if (isTablet) 4 else 2
                        else -> 1
                    }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnBrowseFileFragmentInteractionListener {
        fun onFileSelected(file: File)
        fun onFileMoreActionsSelected(file: File, sourceView: View)
        fun onLayoutChanged(browseLayoutType: BrowseLayoutType)
        /**
         * refresh passes two callbacks that both stop the spinner, so the host must call one of
         * them or the indicator keeps spinning.
         */
        fun onRefresh(onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    }

    companion object {
        /**
         * Bundle keys for the arguments; ARG_LAYOUT is also the extra key of the layout broadcast.
         */
        const val ARG_FILE_IDS = "file_ids"
        const val ARG_IS_ROOT = "is_root"
        const val ARG_IS_PINNED_FILES = "is_pinned_files"
        const val ARG_HYPER_RELATE_EXTRA = "hyper_relate"
        const val ARG_FILE_TO_LOAD_EXTRA = "file_to_Load"
        const val ARG_LAYOUT = "layout"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param isRoot Whether or not this is the root set of files for the user
         * @return A new instance of fragment BrowseFilesFragment.
         */
        @JvmStatic
        fun newInstance(
            fileIds: List<String>,
            isRoot: Boolean,
            isPinnedFiles: Boolean = false,
            layoutType: BrowseLayoutType = defaultSettingsHelper.preferredBrowseLayoutType
        ) = BrowseFilesFragment().apply {
            // The layout travels as its name and is read back with valueOf in onCreate; the
            // default comes from the saved preferred browse layout.
            arguments = bundleOf(
                ARG_FILE_IDS to fileIds,
                ARG_IS_ROOT to isRoot,
                ARG_IS_PINNED_FILES to isPinnedFiles,
                ARG_LAYOUT to layoutType.name
            )
        }
    }

    /**
     * Ask the listener to refresh the data and stop the refresh indicator when it is done
     */
    private fun refresh() {
        // Both outcomes stop the refresh spinner, if the view is still there. A failure also shows
        // a short toast when an activity is present, logs the error and records it with Crashlytics.
        listener?.onRefresh({
            view?.findViewById<SwipeRefreshLayout>(R.id.browse_files_swipe_refresh)?.isRefreshing =
                false
        }, { throwable ->
            view?.findViewById<SwipeRefreshLayout>(R.id.browse_files_swipe_refresh)?.isRefreshing =
                false

            activity?.let {
                val toast = Toast.makeText(it, throwable.dorrivanError, Toast.LENGTH_SHORT)
                toast.show()
            }
            // Logs through AnkoLogger under this class's tag, in addition to the toast.
            error(throwable.dorrivanError)

            // Recorded even when no activity is present and the toast was skipped.
            FirebaseCrashlytics.getInstance().recordException(throwable)
        })
    }
}
