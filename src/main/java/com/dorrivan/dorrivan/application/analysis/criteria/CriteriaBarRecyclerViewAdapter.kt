/*
 * Shows a fixed list of criteria rows as title and subtitle cells and turns a tap on a row into a
 * listener call. Each bound view is tagged with its Item, and the click handler reads that tag to
 * call criteriaBarItemSelected for a BarItem or dateOriginSelected for a DateOrigin. Item works
 * out the text shown for both kinds of row.
 */
package com.dorrivan.dorrivan.application.analysis.criteria

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.CriteriaBarItem
import java.text.DateFormat
import java.util.Date

class CriteriaBarRecyclerViewAdapter(private val items: List<Item>, private val listener: CriteriaBarRecyclerViewAdapterListener?)
    : RecyclerView.Adapter<CriteriaBarRecyclerViewAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_criteria_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.title
        holder.subtitle.text = item.selectionString
        // The click handler takes the item from the tag, which is reset on every bind, so a
        // recycled view always reports the row it shows now.
        holder.view.tag = item
        holder.view.setOnClickListener {
            val itemClicked = it.tag as Item
            // When the listener is null, taps are ignored.
            when (itemClicked) {
                is Item.BarItem -> listener?.criteriaBarItemSelected(itemClicked.criteriaBarItem)
                is Item.DateOrigin -> listener?.dateOriginSelected(itemClicked.date)
            }
        }
    }

    interface CriteriaBarRecyclerViewAdapterListener {
        fun criteriaBarItemSelected(criteriaBarItem: CriteriaBarItem)
        fun dateOriginSelected(currentDate: Date?)
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.view_criteria_name)
        val subtitle: TextView = view.findViewById(R.id.view_criteria_subtitle)
    }

    /**
     * Sealed, so the when expressions below must cover both kinds of row.
     */
    sealed class Item {
        class BarItem(val criteriaBarItem: CriteriaBarItem): Item()
        class DateOrigin(val date: Date?): Item()

        /**
         * A date row's title uses the default locale's medium date format; a null date gives a
         * null title, which the TextView shows as empty.
         */
        val title: String?
        get() = when (this) {
            is BarItem -> criteriaBarItem.caption
            is DateOrigin -> if (date != null) DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) else null
        }

        /**
         * Date rows never have a subtitle.
         */
        val selectionString: String?
        get() = when (this) {
            is BarItem -> criteriaBarItem.selectionString
            is DateOrigin -> null
        }
    }
}
