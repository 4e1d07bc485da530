/*
 * Shows one CriteriaItemSection as a section of a sectioned RecyclerView. Each row shows the
 * item's caption, a plus icon for a parent or a chart icon for a leaf, and a selection box. Row
 * clicks are passed to the listener. The listener reports the resulting state through a callback,
 * and that callback redraws the row's selection box. A header is inflated only when hideSection is
 * false and the title is not empty. Otherwise a bare View stands in, and header binding becomes a
 * no-op.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.hierarchy

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.CriteriaState
import com.dorrivan.dorrivan.networking.models.CriteriaTreeItem

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * singleSelect picks which set of images the selection box uses. hideSection suppresses the header
 * even when the section has a title.
 */
class CriteriaSection(
    private val section: CriteriaItemSection,
    private val singleSelect: Boolean,
    private val hideSection: Boolean,
    val listener: CriteriaSectionListener?,
) : StatelessSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.view_criteria_tree_item_list)
        .headerViewWillBeProvided()
        .build()
) {

    /**
     * onSetStateForItem hands the listener a callback to invoke with the new state. The row then
     * redraws its box without being rebound.
     */
    interface CriteriaSectionListener {
        fun onSetStateForItem(criteriaItem: CriteriaTreeItem, callBack: (CriteriaState) -> Unit)
        fun onOpenCriteriaItem(criteriaItem: CriteriaTreeItem)
    }

    override fun getContentItemsTotal(): Int {
        return section.items.size
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ViewHolderItem(view!!)
    }

    override fun getHeaderView(parent: ViewGroup?): View {
        // Only show header view if there is a title
        return if (!hideSection && section.title.isNotEmpty()) {
            LayoutInflater.from(parent!!.context).inflate(R.layout.view_criteria_tree_section_list, parent, false)
        } else {
            // The blank View keeps a header slot without showing anything.
            View(parent!!.context)
        }
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        // Only show header view if there is a title
        return if (!hideSection && section.title.isNotEmpty()) {
            ViewHolderHeader(view!!)
        } else {
            super.getHeaderViewHolder(view)
        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val item = section.items[position]

        val viewHolder = holder as ViewHolderItem
        val context = viewHolder.view.context

        viewHolder.caption.text = item.caption
        viewHolder.leftImage.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                if (item.hasChildren) R.drawable.ic_plus
                else R.drawable.ic_chart_bar
            )
        )

        setStateForSelectionBox(viewHolder.selectionBox, item.state, context)

        // Rows are recycled, so the item is stored in the view's tag on every bind. The click
        // handler reads the item currently bound to the row, not the one captured when the handler
        // was first set.
        viewHolder.view.tag = item
        viewHolder.view.setOnClickListener { view ->
            val criteriaItem = view.tag as? CriteriaTreeItem
            criteriaItem?.let {
                // A leaf that is not in MORE state toggles its selection. A parent or a MORE item
                // opens instead.
                if (!it.hasChildren && it.state != CriteriaState.MORE) {
                    listener?.onSetStateForItem(it) { state ->
                        setStateForSelectionBox(view.findViewById<ImageView>(R.id.selection_box), state, view.context)
                    }
                } else {
                    listener?.onOpenCriteriaItem(it)
                }
            }
        }

        // A tap on the box always asks for a state change, even for parent items, because it does
        // not check hasChildren.
        viewHolder.view.findViewById<ImageView>(R.id.selection_box).tag = item
        viewHolder.view.findViewById<ImageView>(R.id.selection_box).setOnClickListener { view ->
            val criteriaItem = view.tag as? CriteriaTreeItem
            criteriaItem?.let {
                listener?.onSetStateForItem(it) { state ->
                    setStateForSelectionBox(view as ImageView, state, view.context)
                }
            }
        }
    }

    /**
     * A null image id for the state and mode clears the drawable, which hides the box.
     */
    internal fun setStateForSelectionBox(selectionBox: ImageView, state: CriteriaState, context: Context) {
        val selectionBoxImageId = state.imageIdForMode(singleSelect)
        if (selectionBoxImageId != null) {
            selectionBox.setImageDrawable(
                ContextCompat.getDrawable(context, selectionBoxImageId)
            )
        } else {
            // Hide selection box
            selectionBox.setImageDrawable(null)
        }
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // When the header is hidden the holder is not a ViewHolderHeader, so the safe cast skips
        // binding.
        val headerViewHolder = holder as? ViewHolderHeader
        headerViewHolder?.let {
            it.title.text = section.title
        }
    }
}
