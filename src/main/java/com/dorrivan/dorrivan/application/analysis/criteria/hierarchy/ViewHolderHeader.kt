/*
 * Holds the section header's title view, looked up once from the inflated header layout when the
 * holder is created.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.hierarchy

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R

internal class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById<TextView>(R.id.title)
}
