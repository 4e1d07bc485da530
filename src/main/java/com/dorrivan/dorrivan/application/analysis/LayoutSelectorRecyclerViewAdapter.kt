/*
 * Shows layouts as selectable rows, each with a title, a type image sized to its first page's
 * proportions, and a highlighted background when selected. onCreateViewHolder inflates a row, and
 * its ViewHolder looks up the image and title once. onBindViewHolder fills that holder for a
 * position. Taps go back through the optional listener with the layout stored in the row's tag.
 */
package com.dorrivan.dorrivan.application.analysis

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.DorrivanLayout

/**
 * selectedLayout is compared by id during binding, so assigning it changes the highlight only on
 * rows bound after that.
 */
class LayoutSelectorRecyclerViewAdapter(private val layouts: List<DorrivanLayout>,
                                        var selectedLayout: DorrivanLayout?,
                                        private val listener: LayoutSelectorOnClickedListener?) : RecyclerView.Adapter<LayoutSelectorRecyclerViewAdapter.ViewHolder>()
{
    interface LayoutSelectorOnClickedListener
    {
        fun onLayoutSelected(layout: DorrivanLayout)
    }

    override fun getItemCount(): Int
    {
        return layouts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_layout_type, parent, false)

        return ViewHolder(view)
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    {
        /**
         * The !! makes row creation throw if the inflated layout lacks either of these ids.
         */
        val image = view.findViewById<ImageView>(R.id.view_layout_image)!!
        val title = view.findViewById<TextView>(R.id.view_layout_title)!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val layout = layouts[position]
        val context = holder.view.context

        holder.title.text = layout.name
        holder.image.setImageDrawable(ContextCompat.getDrawable(context, layout.layoutType.imageId))

        // Set Width and Height to match Screen Layout
        val page = layout.pages?.firstOrNull()
        val pageSettings = page?.settings
        if (pageSettings != null)
        {
            val width = pageSettings.width
            val height = pageSettings.height

            val layoutParams = holder.image.layoutParams
            val resources = holder.view.resources
            // Landscape pages get a fixed 96dp width and a height scaled from a 64dp base by
            // height/width. Square and portrait pages take the else branch: the width is scaled
            // from 96dp by width/height and the height wraps the image.
            if (width > height)
            {
                layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (64.0 * (height/width)).toFloat(), resources.displayMetrics).toInt()
                layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96f, resources.displayMetrics).toInt()
            }
            else
            {
                layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (96.0 * (width/height)).toFloat(), resources.displayMetrics).toInt()
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            holder.image.layoutParams = layoutParams
        }

        // Selected Background
        val selectedColor = if (selectedLayout?.id == layout.id) ContextCompat.getColor(context, R.color.colorSelectedBackground) else ContextCompat.getColor(context, android.R.color.white)

        holder.view.setBackgroundColor(selectedColor)

        // The clicked layout is read back from the view's tag
        holder.view.tag = layout
        // The tag is rewritten on every bind, so a recycled row reports the layout it currently
        // shows. With no listener, taps do nothing.
        holder.view.setOnClickListener {
            listener?.onLayoutSelected(it.tag as DorrivanLayout)
        }
    }
}
