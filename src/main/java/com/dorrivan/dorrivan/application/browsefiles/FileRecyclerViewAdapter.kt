/*
 * Shows Realm File rows in a grid or list layout, with autoUpdate on so the list follows Realm
 * changes. filterResults swaps the backing collection for search results and stores the query so
 * that binding can highlight it. onBindViewHolder puts the File in each row view's tag. The shared
 * click listener and showMore both read the File back from that tag, so they work only on views
 * that have been bound. Taps go to onFileSelected, while long presses and the more button go to
 * onFileMoreActionsSelected.
 */
package com.dorrivan.dorrivan.application.browsefiles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment.BrowseLayoutType
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment.OnBrowseFileFragmentInteractionListener
import com.dorrivan.dorrivan.extensions.setColoredSpan
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType
import com.dorrivan.dorrivan.realmmodels.File

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

/**
 * [RecyclerView.Adapter] that displays Realm [File] items as a grid or a list and reports
 * selections to the specified [OnBrowseFileFragmentInteractionListener].
 */
class FileRecyclerViewAdapter(
    files: OrderedRealmCollection<File>,
    private val layoutType: BrowseLayoutType,
    private val mListener: OnBrowseFileFragmentInteractionListener?
) : RealmRecyclerViewAdapter<File, FileRecyclerViewAdapter.ViewHolder>(files, true) {
    /**
     * One listener shared by every row, assigned in init. It finds the item through the row's tag
     * rather than its adapter position.
     */
    private val mOnClickListener: View.OnClickListener
    /**
     * Non-null only while a non-blank search is active; onBindViewHolder highlights this text in
     * each file name.
     */
    private var searchQuery: String? = null

    /**
     * Expects the row root view, because the File is stored in its tag. The more button is looked
     * up inside that root and passed on as the anchor.
     */
    private fun showMore(view: View) {
        val file = view.tag as File
        if (mListener != null) {
            mListener.onFileMoreActionsSelected(file, view.findViewById(R.id.more_btn))
        }
    }

    /**
     * A blank query does not restore any earlier data. It swaps in an always-false query, so the
     * list shows nothing.
     */
    fun filterResults(query: String) {
        if (query.isBlank()) {
            searchQuery = null

            updateData(RealmHelper.sessionRealm.where(File::class.java).alwaysFalse().findAll())

            return
        }
        searchQuery = query

        // Collect the ids matching the query across all searchable folders
        val filteredIds = mutableListOf<String>()
        // Ids come from every searchable folder. If an id appears more than once, the `in` query
        // still returns that row only once.
        for (file in File.searchableFolders()) {
            filteredIds.addAll(File.filteredIds(file, query))
        }


        val realm = RealmHelper.sessionRealm
        updateData(realm.where(File::class.java).`in`("id", filteredIds.toTypedArray()).findAll())
    }

    /**
     * viewType is ignored; every row uses the layout chosen by layoutType when the adapter was
     * built.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutId: Int = when (layoutType) {
            BrowseLayoutType.GRID -> R.layout.view_file_grid
            BrowseLayoutType.LIST -> R.layout.view_file_list
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        item?.let {
            val context = holder.mView.context
            // Documents get a remote thumbnail and hide the folder badge. Folders show a fixed
            // icon and show the badge only if they have children or are pinned.
            if (item.fileType != VFSItemDocumentType.FOLDER) {
                Picasso.get().load(item.thumbnailUrl).into(holder.imageView)
                holder.folderText?.visibility = View.GONE
            } else {
                // A thumbnail still loading for the document this row showed before must not land
                // on the folder.
                Picasso.get().cancelRequest(holder.imageView)
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_folder))
                // For example, an unpinned folder with 3 children shows "+3", and a pinned empty
                // folder shows an empty badge that carries only the thumbtack.
                holder.folderText?.visibility = if (!item.children.isNullOrEmpty() || item.isPinned) View.VISIBLE else View.GONE
            }
            val thumbtackDrawable = ContextCompat.getDrawable(context, R.drawable.ic_folder_thumbtack)
            // Text and drawable are set for every row, even when the badge is hidden, so a
            // recycled view never keeps a previous row's count.
            holder.folderText?.text = if (!item.children.isNullOrEmpty()) {
                "+${item.children.size}"
            } else {
                ""
            }
            holder.folderText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    if (item.isPinned) thumbtackDrawable else null,
                    null
            )
            holder.pinnedImage?.visibility = if (item.isPinned) {
                View.VISIBLE
            } else {
                View.GONE
            }
            holder.fileName.text = item.caption
            // Passes the row root rather than the button, because showMore reads the File from the
            // root's tag.
            holder.moreButton.setOnClickListener { showMore(holder.mView) }
            holder.startUpStar.visibility = if (item.isStartupDocument) View.VISIBLE else View.GONE
            holder.bookmarkIndicator.visibility = if (item.isBookmark) View.VISIBLE else View.GONE
            holder.newDocIndicator.visibility = if (item.isNew) View.VISIBLE else View.GONE

            // Must run after the file name text is set above, because setting the text again would
            // drop the highlight spans.
            searchQuery?.let {
                holder.fileName.setColoredSpan(it, ContextCompat.getColor(context, R.color.colorYellow), true)
            }
            // Re-tagging on every bind keeps recycled views pointing at their current File for the
            // click and long-click handlers.
            with(holder.mView) {
                tag = item
                setOnClickListener(mOnClickListener)
                setOnLongClickListener {
                    showMore(it)
                    true
                }
            }
        }
    }

    /**
     * Declared `inner`, although none of its members use the adapter's fields.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val imageView: ImageView = mView.findViewById(R.id.view_file_image)
        val fileName: TextView = mView.findViewById(R.id.view_file_name)
        val moreButton: ImageView = mView.findViewById(R.id.more_btn)
        /**
         * folderText and pinnedImage are nullable, and binding uses safe calls on them, so a
         * layout may leave these views out.
         */
        val folderText: TextView? = mView.findViewById(R.id.folder_text)
        val pinnedImage: ImageView? = mView.findViewById(R.id.pinned_image)
        val startUpStar: ImageView = mView.findViewById(R.id.startup_star)
        val newDocIndicator: ImageView = mView.findViewById(R.id.new_doc_indicator)
        val bookmarkIndicator: ImageView = mView.findViewById(R.id.bookmark_indicator)

        override fun toString(): String {
            return super.toString() + " '" + fileName.text + "'"
        }
    }

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as File
            // Notify the listener that an item has been selected.
            mListener?.onFileSelected(item)
        }
    }
}
