/*
 * Lists dynamic time items by caption and passes a tapped item to a listener. It uses the same row
 * layout as the measure and stored-criteria lists but never shows the tick, because this list has
 * no current selection to mark.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.storedCriteria

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.CriteriaBarItem

class CriteriaDynamicTimeRecyclerViewAdapter(private val dynamicTimes: List<CriteriaBarItem.Hierarchy.DynamicTimeItem>,
                                            private val listener: CriteriaDynamicTimeRecyclerViewAdapterListener?) : RecyclerView.Adapter<CriteriaDynamicTimeRecyclerViewAdapter.ViewHolder>() {

    override fun getItemCount(): Int = dynamicTimes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_criteria_item_list, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dynamicTime = dynamicTimes[position]
        holder.name.text = dynamicTime.caption
        // The shared row layout contains a tick. Hiding it on every bind keeps recycled rows from
        // showing it.
        holder.tick.visibility = View.GONE

        with (holder.view) {
            // The row's tag holds the bound item, so code that has only the view can tell which
            // item it shows.
            tag = dynamicTime
            // Replaced on every bind, so a click reports the item now at this position. A null
            // listener makes taps no-ops.
            setOnClickListener {
                listener?.onDynamicTimeSelected(dynamicTime)
            }
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.view_measure_name)
        val tick: ImageView = view.findViewById(R.id.tick)
    }

    interface CriteriaDynamicTimeRecyclerViewAdapterListener {
        fun onDynamicTimeSelected(dynamicTime: CriteriaBarItem.Hierarchy.DynamicTimeItem)
    }
}
