/*
 * Presents one pinned folder as a section of a sectioned RecyclerView: a header with the folder's
 * caption and an actions button, up to four of its children in sortIndex order, and a "show more"
 * footer only when the folder has more children than that. Item rows use the list or grid layout
 * chosen at construction. Each bound item holder stores its File in view tags, so the click
 * handlers forward the right file to the optional listener. Header actions, item taps and long
 * presses all go to the listener's selection or more-actions callbacks.
 */
package com.dorrivan.dorrivan.application.browsefiles

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.VFSItemDocumentType
import com.dorrivan.dorrivan.realmmodels.File

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import io.realm.RealmResults

/**
 * Caps the rows shown: a folder with 7 children shows 4 rows plus the footer, and one with 3
 * children shows 3 rows and no footer.
 */
internal const val MAX_ITEMS_IN_PINNED_SECTION = 4

class PinnedSection(private val file: File, layoutType: BrowseFilesFragment.BrowseLayoutType,  val listener: BrowseFilesFragment.OnBrowseFileFragmentInteractionListener?) : StatelessSection( SectionParameters.builder()
        .itemResourceId(if( layoutType == BrowseFilesFragment.BrowseLayoutType.LIST ) R.layout.view_file_list else R.layout.view_file_grid)
        .headerResourceId(R.layout.view_pinned_header)
        .footerViewWillBeProvided()
        .build()) {

    /**
     * Sorted once at construction; the footer checks and the footer count read this, and a null
     * children list counts as 0.
     */
    private val children = file.children?.sort("sortIndex")

    override fun getContentItemsTotal() = Math.min( file.children?.size ?: 0, MAX_ITEMS_IN_PINNED_SECTION)

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = ViewHolderItem(view)
    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder =  ViewHolderHeader(view)

    // The "show more" footer is only used when the folder holds more items than the section shows
    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
        val size = children?.size ?: 0
        return if ( size != 0 && size > MAX_ITEMS_IN_PINNED_SECTION)
             ViewHolderFooter(view)
        else
            super.getFooterViewHolder(view)
    }
    /**
     * Returns a plain empty View when no footer is needed, so the section still has a footer view
     * that shows nothing.
     */
    override fun getFooterView( parent : ViewGroup) : View {
        val size = children?.size ?: 0
        return if ( size != 0 && size > MAX_ITEMS_IN_PINNED_SECTION)
               LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_pinned_footer, parent, false)
        else
            View(parent.context)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position indexes the sortIndex order, so position 0 is the child with the lowest
        // sortIndex; with no children list the holder is left unbound.
        val itemFile = children?.sort("sortIndex")?.get(position) ?: return

        val itemHolder = holder as ViewHolderItem
        val context = itemHolder.view.context

        if( itemFile.fileType != VFSItemDocumentType.FOLDER) {
            Picasso.get().load(itemFile.thumbnailUrl)
                    .into(itemHolder.imageView)
            itemHolder.folderText?.visibility = View.GONE
        }
        else {
            // Cancels any thumbnail load still pending for this recycled ImageView, so a late load
            // cannot replace the folder icon.
            Picasso.get().cancelRequest(itemHolder.imageView)
            itemHolder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_folder))
            itemHolder.folderText?.visibility = if( itemFile.children?.isEmpty() == false ) View.VISIBLE else View.GONE
        }

        val pushpinDrawable = ContextCompat.getDrawable(context, R.drawable.ic_folder_thumbtack)

        // A folder with 3 children reads "+3"; the pushpin is drawn at the end of the text only
        // when that child is pinned.
        itemHolder.folderText?.text = "+${itemFile.children?.size}"
        itemHolder.folderText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, if ( itemFile.isPinned ) pushpinDrawable else null, null )

        itemHolder.pinnedImage?.visibility = if( itemFile.isPinned ) View.VISIBLE else View.GONE
        itemHolder.fileName.text = itemFile.caption
        itemHolder.startUpStar.visibility = if( itemFile.isStartupDocument ) View.VISIBLE else View.GONE
        itemHolder.bookmarkIndicator.visibility = if( itemFile.isBookmark ) View.VISIBLE else View.GONE
        itemHolder.newDocIndicator.visibility = if( itemFile.isNew ) View.VISIBLE else View.GONE

        // The click handlers read the File back from these tags, so a recycled holder reports the
        // file it was last bound to.
        itemHolder.view.tag = itemFile
        itemHolder.moreButton.tag = itemFile

        itemHolder.moreButton.setOnClickListener { view: View? ->
            val clickedFile = view?.tag as File
            listener?.onFileMoreActionsSelected(clickedFile, itemHolder.view.findViewById(R.id.more_btn) ) }
        itemHolder.view.setOnClickListener { view: View? ->
            val clickedFile = view?.tag as File
            listener?.onFileSelected(clickedFile) }
        itemHolder.view.setOnLongClickListener { view: View? ->
            val clickedFile = view?.tag as File
            listener?.onFileMoreActionsSelected(clickedFile, itemHolder.view.findViewById(R.id.more_btn))
            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire.
            true
        }
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as? ViewHolderHeader)?.let { headerHolder ->
            headerHolder.title.text = file.caption
            headerHolder.view.tag = file
            headerHolder.moreButton.setOnClickListener {
                listener?.onFileMoreActionsSelected(file, headerHolder.moreButton)
            }
            headerHolder.view.setOnLongClickListener {
                listener?.onFileMoreActionsSelected(file, headerHolder.moreButton)
                true
            }
        }
    }

    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as? ViewHolderFooter)?.let {
            // OR-ing keeps the TextView's existing paint flags and adds underlining.
            it.title.paintFlags = it.title.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // With 6 children, the text is the show-more string followed by " (6)".
            it.title.text = "${it.view.context.getString( R.string.browse_files_view_controller_show_more_text )} (${children?.size ?: 0})"
            it.view.setOnClickListener {
                // Tapping the footer selects the pinned folder itself, not one of its children.
                listener?.onFileSelected(file)
            }
        }
    }
}
