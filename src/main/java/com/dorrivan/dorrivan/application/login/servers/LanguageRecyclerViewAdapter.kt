/*
 * Shows a fixed list of Language entries, one title per row, and reports a tapped entry through
 * LanguageRecyclerViewAdapterListener. The list is given at construction and never changed, so the
 * item count is always its size.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.Language

class LanguageRecyclerViewAdapter(private val languages: List<Language>, private val listener: LanguageRecyclerViewAdapterListener?) : RecyclerView.Adapter<LanguageRecyclerViewAdapter.ViewHolder>() {

    interface LanguageRecyclerViewAdapterListener {
        fun onLanguageSelected(language: Language)
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageRecyclerViewAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_language_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: LanguageRecyclerViewAdapter.ViewHolder, position: Int) {

        val language = languages[position]

        holder.name.text = language.title

        // The row's Language is kept in the view tag so one shared click listener can tell rows
        // apart. Rebinding a recycled row overwrites the tag with the new position's language.
        with(holder.view) {
            tag = language
            setOnClickListener(onClickListener)
        }
    }

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.view_language_name)
    }

    private val onClickListener = object: View.OnClickListener {
        override fun onClick(view: View) {
            // The cast holds because onBindViewHolder sets a Language tag on every row it attaches
            // this listener to.
            val language = view.tag as Language
            // With a null listener, taps are ignored.
            listener?.onLanguageSelected(language)
        }
    }
}
