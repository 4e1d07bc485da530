/*
 * Shows every Language ordered by title in a list with dividers, and when one is tapped, returns
 * that language's key to the calling activity and closes.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.Language
import kotlinx.android.synthetic.main.activity_select_language.*

class SelectLanguageActivity : AppCompatActivity(), LanguageRecyclerViewAdapter.LanguageRecyclerViewAdapterListener {

	/**
	 * Helper functions and constants
	 */
	companion object {
		const val REQUEST_LANGUAGE = 1
		const val ARG_LANGUAGE_KEY = "language_key"
		const val RESULT_LANGUAGE_SELECTED = 2
	}

	/**
     * Lifecycle functions
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_language)
        setSupportActionBar(toolbar)

		// The list is sorted here rather than in the adapter, so rows follow each Language's
		// title. The activity itself is passed in to receive the selection callback.
		language_list.adapter = LanguageRecyclerViewAdapter(Language.all.sortedBy { it.title }, this)
		language_list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

	/**
	 * Listener functions
	 */
	override fun onLanguageSelected(language: Language) {
		// The result code is RESULT_LANGUAGE_SELECTED (2), not RESULT_OK. The only extra is the
		// key under ARG_LANGUAGE_KEY.
		setResult(RESULT_LANGUAGE_SELECTED, Intent().apply {
			putExtra(ARG_LANGUAGE_KEY, language.key)
		})
		finish()
	}
}
