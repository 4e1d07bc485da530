/*
 * Shows a read-only list of account and version details on an about screen. onCreate inflates the
 * layout, installs the toolbar as the action bar, then passes the list view to setupRecyclerView.
 * That method reads the first About record from RealmHelper.sessionRealm and turns its fields into
 * label/value rows for AboutRecyclerViewAdapter.
 */
package com.dorrivan.dorrivan.application.account

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.realmmodels.About

class AboutActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setupRecyclerView(findViewById(R.id.about_list))
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // findFirst gives null when no About record exists; the let block is then skipped, so the
        // list gets no adapter or divider and stays empty.
        val about = RealmHelper.sessionRealm.where(About::class.java).findFirst()
        about?.let {
            // The list order is the on-screen order; the last row's value is a fixed string, not a
            // field of the record.
            val list = listOf(
                    AboutItem(getString(R.string.account_coordinator_username), it.userName),
                    AboutItem(getString(R.string.account_coordinator_license_level), it.licenseLevel),
                    AboutItem(getString(R.string.account_coordinator_client_version), it.clientVersion),
                    AboutItem(getString(R.string.account_coordinator_server_version), it.serverVersion),
                    AboutItem(getString(R.string.account_coordinator_api_version), it.apiVersion),
                    AboutItem(getString(R.string.account_coordinator_app_version), "2.0.5 (681)")
            )
            recyclerView.adapter = AboutRecyclerViewAdapter(list)
            recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        }
    }
}
