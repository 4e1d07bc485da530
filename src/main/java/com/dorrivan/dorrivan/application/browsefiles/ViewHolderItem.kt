/*
 * Caches the views of one file row or tile, looked up once per inflated view, so PinnedSection's
 * binding can reuse them when the holder is recycled. The same lookups serve both the list and the
 * grid item layouts. folderText and pinnedImage are cast as nullable, so the binding code reaches
 * them through safe calls and skips them when a layout does not contain them.
 */
package com.dorrivan.dorrivan.application.browsefiles

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R

internal class ViewHolderItem(val view: View)
    : RecyclerView.ViewHolder(view) {

        val imageView: ImageView = view.findViewById<View>(R.id.view_file_image) as ImageView
        val fileName: TextView = view.findViewById<View>(R.id.view_file_name) as TextView
        val moreButton: ImageView = view.findViewById<View>(R.id.more_btn) as ImageView
        val folderText = view.findViewById<View>(R.id.folder_text) as TextView?
        val pinnedImage = view.findViewById<View>(R.id.pinned_image) as ImageView?
        val startUpStar: ImageView = view.findViewById<View>(R.id.startup_star) as ImageView
        val newDocIndicator: ImageView = view.findViewById<View>(R.id.new_doc_indicator) as ImageView
        val bookmarkIndicator: ImageView = view.findViewById<View>(R.id.bookmark_indicator) as ImageView
}
