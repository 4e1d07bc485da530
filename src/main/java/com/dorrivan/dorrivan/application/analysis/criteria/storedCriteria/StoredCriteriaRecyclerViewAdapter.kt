/*
 * Binds stored criteria entries to rows that show their captions and passes a tapped entry to a
 * listener, which CriteriaStoredCriteriaActivity implements to apply the choice.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.storedCriteria

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.StoredCriteria

class StoredCriteriaRecyclerViewAdapter(private val storedCriteria: List<StoredCriteria>,
                                        private val listener: StoredCriteriaRecyclerViewAdapterListener?) : RecyclerView.Adapter<StoredCriteriaRecyclerViewAdapter.ViewHolder>() {
    override fun getItemCount(): Int = storedCriteria.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_criteria_item_list, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This local shadows the list property of the same name, so below this line storedCriteria
        // means the single entry for this position.
        val storedCriteria = storedCriteria[position]
        holder.name.text = storedCriteria.caption
        // The shared row layout has a tick that this list never uses. Hiding it on every bind
        // keeps recycled rows clear of it.
        holder.tick.visibility = View.GONE

        with (holder.view) {
            // The row's tag carries the bound entry for code that holds only the view.
            tag = storedCriteria
            // Replaced on every bind, so a recycled row reports its current entry. A null listener
            // makes taps do nothing.
            setOnClickListener {
                listener?.onStoredCriteriaSelected(storedCriteria)
            }
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.view_measure_name)
        val tick: ImageView = view.findViewById(R.id.tick)
    }

    interface StoredCriteriaRecyclerViewAdapterListener {
        fun onStoredCriteriaSelected(storedCriteria: StoredCriteria)
    }
}
