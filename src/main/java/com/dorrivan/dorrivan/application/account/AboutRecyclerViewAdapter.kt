/*
 * Binds a fixed list of AboutItem rows to a RecyclerView. Each item gets an inflated
 * view_about_list row, and its title and subtitle go into the two TextViews that ViewHolder looks
 * up once.
 */
package com.dorrivan.dorrivan.application.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R

class AboutRecyclerViewAdapter(
        private val items: List<AboutItem>
) : RecyclerView.Adapter<AboutRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view to itself.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_about_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position always lies in 0 until getItemCount, so the lookup stays within the list; a
        // null subtitle shows as empty text.
        val item = items[position]
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val title: TextView = mView.findViewById(R.id.view_about_tile)
        val subtitle: TextView = mView.findViewById(R.id.view_about_subtitle)

        override fun toString(): String {
            return super.toString() + " '" + title.text + "'"
        }
    }
}
