/*
 * A header-plus-rows section for a sectioned RecyclerView adapter that shows one switch row for
 * each Settings constant. Binding sets each row's title, reads the switch state from
 * defaultSettingsHelper and writes the new value back when the user toggles it.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

class SettingsSection: Section(SectionParameters.builder()
    .itemResourceId(R.layout.view_settings_list)
    .headerResourceId(R.layout.view_servers_header)
    .build()) {

    override fun getContentItemsTotal(): Int {
        return Settings.values().size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull leaves the row unbound if the adapter asks for a position past the number of
        // enum constants.
        val setting = Settings.values().getOrNull(position) ?: return

        (holder as ViewHolder).apply {
            settingSwitch.setText(setting.title)
            settingSwitch.isChecked = defaultSettingsHelper.autoLoginEnabled
            // Each bind replaces the listener, so a recycled holder does not keep the listener of
            // the row it showed before.
            settingSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
                when (setting) {
                    Settings.AUTO_LOGIN -> defaultSettingsHelper.autoLoginEnabled = isChecked
                }
            }
        }
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as HeaderViewHolder).title.setText(R.string.servers_view_controller_section_title_settings)
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val settingSwitch: SwitchCompat = view.findViewById(R.id.setting_switch)
    }

    inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.header_title)
    }
}
