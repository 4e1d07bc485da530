/*
 * Lists the server connections saved in the persistent Realm, sorted by name, then an optional
 * demo-server section fetched over the network, then a settings section. Tapping a saved server
 * stores it as last selected and returns its id to the caller. Tapping the demo server returns its
 * URL instead. The add button, a long press on a saved server, or a deep-link extra opens
 * EditServerActivity, and a server-selected result from that editor is passed straight back to
 * this activity's caller. The list is rebuilt whenever the Realm results change or a demo server
 * arrives. The Realm listener and the Rx subscription are released in onDestroy.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.helpers.RealmHelper
import com.dorrivan.dorrivan.helpers.Tracking
import com.dorrivan.dorrivan.networking.services.DemoLocatorService
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.realm.RealmResults
import io.realm.kotlin.where
import kotlinx.android.synthetic.main.activity_servers.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class ServersActivity : AppCompatActivity(), AnkoLogger, ServersSection.ServerRecyclerViewAdapterListener {

	/**
	 * Helper functions and constants
	 */
	companion object {
		const val REQUEST_SERVER = 100
		const val REQUEST_EDIT_SERVER = 101
		const val ARG_SERVER_ID = "server_id"
		const val ARG_DEMO_SERVER_URL = "demo_server_url"
		const val ARG_DEEP_LINK = "deep_link"
		const val RESULT_SERVER_SELECTED = 2
		const val RESULT_DEMO_SERVER_SELECTED = 3
	}

	/**
	 * Keeps the live results that carry the change listener, so the listener can be detached when
	 * the list is rebuilt and again in onDestroy.
	 */
	private var servers: RealmResults<ServerConnection>? = null
	private val demoLocatorService by lazy { DemoLocatorService() }
	private val compositeDisposable = CompositeDisposable()

	/**
	 * Local properties
	 */
	private val realm = RealmHelper.persistentRealm
	/**
	 * Filled only by fetchDemoServer. While it is empty, setupSections adds no demo section.
	 */
	private var demoServers: MutableList<ServerConnection> = mutableListOf()

	/**
     * Lifecycle functions
     */

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_servers)
		setSupportActionBar(toolbar)

		setupRecyclerView(server_list)
		server_list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

		add_server_btn.setOnClickListener {
			startActivityForResult<EditServerActivity>(REQUEST_EDIT_SERVER)
		}

		// Deep link data
		intent.getParcelableExtra<Uri>(ARG_DEEP_LINK)?.let { url ->
			startActivity<EditServerActivity>(
				EditServerActivity.ARG_NAME to url.getQueryParameter("name"),
				EditServerActivity.ARG_SERVER_URL to url.getQueryParameter("server"),
				EditServerActivity.ARG_LANGUAGE_KEY to url.getQueryParameter("language"),
				EditServerActivity.ARG_IDENTITYPROVIDER_ID_FROM_URL to url.getQueryParameter("identityproviderid")
			)
		}

		fetchDemoServer()

		Tracking.Screens.SERVER_LIST.trackAppearing()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Edit server
		if (requestCode == REQUEST_EDIT_SERVER && resultCode == RESULT_SERVER_SELECTED) {
			// Forwards the editor's intent unchanged, so the caller gets the same
			// RESULT_SERVER_SELECTED and server id as if the server had been chosen here.
			setResult(RESULT_SERVER_SELECTED, data)
			finish()
		}
	}

	override fun onStop() {
		super.onStop()

		Tracking.Screens.SERVER_LIST.trackDisappearing()
	}

	override fun onDestroy() {
		super.onDestroy()

		servers?.removeAllChangeListeners()
		// Disposing the subscription keeps a demo-server response that arrives late from
		// rebuilding the list of a destroyed activity.
		compositeDisposable.dispose()
	}

	/**
	 * Helper functions
	 */
	private fun fetchDemoServer() {
		// Cleared before each fetch, so a repeated fetch does not stack duplicate demo entries
		// from earlier calls.
		demoServers.clear()

		demoLocatorService.getDemoServer()
			.subscribe(Consumer { demoServerUrl ->
				val formattedAddress = when (demoServerUrl.endsWith("/")) {
					// Adds a trailing slash when one is missing. For example, an address ending in
					// "demo" becomes "demo/", while one already ending in "/" is kept as it is.
					true -> demoServerUrl
					false -> "$demoServerUrl/"
				}
				// This ServerConnection is built in memory and not added to the realm here, so it
				// shows up only through demoServers and never in getServers.
				val demoServer = ServerConnection().apply {
					name = getString(R.string.account_view_controller_demo_server_name)
					address = formattedAddress
				}
				demoServers.add(demoServer)

				// Rebuilds the whole adapter so the demo section appears. This also re-queries
				// Realm and moves the change listener onto the new results.
				setupRecyclerView(server_list)
			}, Consumer {
				// On failure, the error is logged and recorded in Crashlytics, and the list stays
				// without a demo section.
				error(it.dorrivanError)
				FirebaseCrashlytics.getInstance().recordException(it)
			}).addTo(compositeDisposable)
	}

	private fun setupRecyclerView(recyclerView: RecyclerView) {
		// Building the list again drops the listener of the results it was built from before.
		servers?.removeAllChangeListeners()
		servers = getServers()

		// On each Realm change, the adapter is replaced with sections built from a fresh query
		// rather than from the listener's own arguments.
		servers?.addChangeListener { _, _ ->
			setupSections(recyclerView, getServers())
			recyclerView.invalidate()
		}

		servers?.let { servers ->
			setupSections(recyclerView, servers)
		}
	}

	private fun setupSections(recyclerView: RecyclerView, servers: RealmResults<ServerConnection>) {
		val sectionedAdapter = SectionedRecyclerViewAdapter()
		// Section order is fixed: saved servers first (editable by long press, since isDemoServers
		// is false), then demo servers if any, then SettingsSection last.
		sectionedAdapter.addSection(ServersSection(servers, false, this))
		if (demoServers.isNotEmpty()) {
			sectionedAdapter.addSection(ServersSection(demoServers, true, this))
		}
		sectionedAdapter.addSection(SettingsSection())

		recyclerView.adapter = sectionedAdapter
	}

	private fun getServers(): RealmResults<ServerConnection> {
		// findAll returns live, auto-updating results, which is what makes the change listener
		// above fire.
		return realm.where<ServerConnection>().sort("name").findAll()
	}

	/**
	 * Listener functions
	 */
	override fun onServerSelected(server: ServerConnection, isDemoServer: Boolean) {
		val intent = Intent()
		// A demo pick returns only its address, with RESULT_DEMO_SERVER_SELECTED (3), and leaves
		// lastSelectedServer untouched. A saved pick is stored as last selected and returns its id
		// with RESULT_SERVER_SELECTED (2).
		if (isDemoServer) {
			intent.putExtra(ARG_DEMO_SERVER_URL, server.address)
			setResult(RESULT_DEMO_SERVER_SELECTED, intent)
		} else {
			defaultSettingsHelper.lastSelectedServer = server
			intent.putExtra(ARG_SERVER_ID, server.id)
			setResult(RESULT_SERVER_SELECTED, intent)
		}
		finish()
	}

	override fun onServerEditSelected(server: ServerConnection) {
		// The editor's result comes back through onActivityResult under REQUEST_EDIT_SERVER.
		startActivityForResult<EditServerActivity>(REQUEST_EDIT_SERVER, ARG_SERVER_ID to server.id)
	}
}
