/*
 * Caches the title TextView and actions ImageView of the pinned header layout, so PinnedSection
 * can set the folder caption and wire up the more-actions button.
 */
package com.dorrivan.dorrivan.application.browsefiles

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R

internal class ViewHolderHeader(val view: View)
    : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById<View>(R.id.view_file_name) as TextView
    val moreButton: ImageView = view.findViewById<View>(R.id.more_btn) as ImageView
}
