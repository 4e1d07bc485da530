/*
 * Holds the footer's view_more TextView, which PinnedSection fills with the show-more text and the
 * child count.
 */
package com.dorrivan.dorrivan.application.browsefiles

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R

internal class ViewHolderFooter(val view: View)
    : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById<View>(R.id.view_more) as TextView
}
