/*
 * Provides the search tab. Its file list starts empty, and each change to the action-bar
 * SearchView text filters the shared FileRecyclerViewAdapter through filterResults. Taps on
 * results go to the host activity, which must implement OnBrowseFileFragmentInteractionListener,
 * or onAttach throws. Touching the list hides the soft keyboard.
 */
package com.dorrivan.dorrivan.application.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment
import com.dorrivan.dorrivan.application.browsefiles.FileRecyclerViewAdapter
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.realmmodels.File

class SearchFilesFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; it is handed to the adapter in onCreateView, which
     * runs after attachment.
     */
    private var listener: BrowseFilesFragment.OnBrowseFileFragmentInteractionListener? = null
    private var searchView : SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the search field is added to the action bar.
        setHasOptionsMenu(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BrowseFilesFragment.OnBrowseFileFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnBrowseFileFragmentInteractionListener")
        }

        Tracking.Screens.SEARCH.trackAppearing()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null

        Tracking.Screens.SEARCH.trackDisappearing()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search_files, container, false)

        val fileListView = view.findViewById<RecyclerView>(R.id.file_list)
        setupRecyclerView(fileListView)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search_menu, menu)
        setupSearchView(menu)
    }

    private fun setupSearchView(menu: Menu) {
        val searchMenuItem = menu.findItem(R.id.action_search)
        // Kept in a field so hideKeyboard can take the window token from it.
        searchView = searchMenuItem.actionView as SearchView

        searchView?.queryHint = getString(R.string.search_files_view_controller_searchbar_placeholder)

        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Returning false leaves submission to SearchView's default handling; the list is
            // already filtered as the user types.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Filters on every keystroke, so the results always match the current text,
                // including an empty query.
                searchFiles(query)
                return true
            }
        })

        // Expands the search field and focuses it, so typing can start as soon as the tab opens.
        searchMenuItem.expandActionView()
        searchView?.requestFocus()
    }

    private fun searchFiles(query: String?) {
        // Looks the adapter up on each call instead of keeping it; any other adapter type makes
        // the call do nothing, and a null query filters with an empty string.
        val fileListView = view!!.findViewById<RecyclerView>(R.id.file_list)
        val adapter = fileListView?.adapter as? FileRecyclerViewAdapter
        adapter?.filterResults(query ?: "")
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val windowToken = searchView?.windowToken
        // Uses the search view's window token, so nothing happens before the menu has been
        // created.
        imm?.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // alwaysFalse yields an empty result of the right type, so the list has no rows until
        // filterResults supplies matches.
        val emptyFiles = RealmHelper.sessionRealm.where(File::class.java).alwaysFalse().findAll()
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = FileRecyclerViewAdapter(emptyFiles, BrowseFilesFragment.BrowseLayoutType.LIST,
            listener
        )

        recyclerView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                hideKeyboard()
                // Returning false lets the touch go on to the list, so scrolling and taps still
                // work after the keyboard hides.
                return false
            }

        })
    }

    companion object {
        @JvmStatic
        fun newInstance(): SearchFilesFragment {
            return SearchFilesFragment()
        }
    }
}
