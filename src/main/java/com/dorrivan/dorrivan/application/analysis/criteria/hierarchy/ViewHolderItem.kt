/*
 * Caches a criteria row's icon, caption and selection box views when the holder is created.
 * CriteriaSection then fills them for each bound item without looking them up again.
 */
package com.dorrivan.dorrivan.application.analysis.criteria.hierarchy

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R

internal class ViewHolderItem(val view: View) : RecyclerView.ViewHolder(view) {
    val leftImage: ImageView = view.findViewById<ImageView>(R.id.left_image)
    val caption: TextView = view.findViewById<TextView>(R.id.caption)
    val selectionBox: ImageView = view.findViewById<ImageView>(R.id.selection_box)
}
