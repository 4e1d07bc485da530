/*
 * Binds a list of measures to rows that show each caption, with a tick beside the currently chosen
 * measure, and reports row taps to a listener. The owning activity supplies the list, the current
 * measure and itself as the listener.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.measure

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.CriteriaBarItem

class CriteriaMeasureRecyclerViewAdapter(
        private val items: List<CriteriaBarItem.Measure>,
        private val currentMeasure: CriteriaBarItem.Measure?,
        private val listener: CriteriaMeasureRecyclerViewAdapterListener?) : RecyclerView.Adapter<CriteriaMeasureRecyclerViewAdapter.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_criteria_item_list, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.caption
        // Matching is by name, not object identity, so a current measure read back from intent
        // extras still marks its row. Visibility is set both ways because recycled holders keep
        // whatever value they had last.
        holder.tick.visibility = if (currentMeasure?.name == item.name) View.VISIBLE else View.GONE
        with (holder.view) {
            // Set again on every bind, so a recycled row reports the item now at its position.
            // With a null listener, taps do nothing.
            setOnClickListener {
                listener?.onMeasureSelected(item)
            }
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.view_measure_name)
        val tick: ImageView = view.findViewById(R.id.tick)
    }

    interface CriteriaMeasureRecyclerViewAdapterListener {
        fun onMeasureSelected(measure: CriteriaBarItem.Measure)
    }
}
