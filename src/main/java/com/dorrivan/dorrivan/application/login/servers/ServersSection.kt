/*
 * Supplies one section of the sectioned server list. Each row shows a ServerConnection's name and
 * address, keeps the server in the row view's tag, and routes taps and long presses to the
 * listener. A section built for demo servers uses a header layout, reports isDemoServer as true on
 * tap, and gives its rows no long-press handler.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

/**
 * A [Section] listing server connections; demo servers get a header.
 */
class ServersSection(private val servers: List<ServerConnection>, private val isDemoServers: Boolean, private val listener: ServerRecyclerViewAdapterListener?) : Section(
    if (isDemoServers)
        SectionParameters.builder()
            .itemResourceId(R.layout.view_server_list)
            .headerResourceId(R.layout.view_servers_header)
            .build()
    else
        SectionParameters.builder()
            .itemResourceId(R.layout.view_server_list)
            .build()
) {

    /**
     * ServersActivity implements this. The Boolean in onServerSelected tells whether the row came
     * from a demo section.
     */
    interface ServerRecyclerViewAdapterListener {
        fun onServerSelected(server: ServerConnection, isDemoServer: Boolean)
        fun onServerEditSelected(server: ServerConnection)
    }

    /**
     * Local properties
     */
    private val mOnClickListener = View.OnClickListener { v ->
        val server = v.tag as ServerConnection
        // Both click listeners read the server back from the view tag, so they rely on
        // onBindItemViewHolder having set that tag first.
        listener?.onServerSelected(server, isDemoServers)
    }
	private val mOnLongClickListener = View.OnLongClickListener { v ->
		val server = v.tag as ServerConnection
		listener?.onServerEditSelected(server)

		// Returning true marks the long press as consumed, so no ordinary click is delivered after
		// it.
		return@OnLongClickListener true
	}

    /**
     * Section functions
     */
    override fun getContentItemsTotal(): Int {
        return servers.size
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        // The library hands over a nullable view, and `!!` requires that it is always an inflated
        // item view.
        return ViewHolder(view!!)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A position past the end of the list binds nothing instead of throwing.
        servers.getOrNull(position)?.let { server ->
            val viewHolder = holder as ViewHolder
            viewHolder.serverName.text = server.name
            viewHolder.serverSubtitle.text = server.address
            viewHolder.view.tag = server
            viewHolder.view.setOnClickListener(mOnClickListener)
            // Without a long-press listener, demo rows cannot be opened for editing.
            if (!isDemoServers) viewHolder.view.setOnLongClickListener(mOnLongClickListener)
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val serverName: TextView = view.findViewById(R.id.view_server_name)
        val serverSubtitle: TextView = view.findViewById(R.id.view_server_subtitle)

        override fun toString(): String {
            // Appends the displayed server name, for easier reading in debug output.
            return super.toString() + " '" + serverName.text + "'"
        }
    }
}
