/*
 * Edits a server's display name, address and language, and reports validated values to the host
 * activity through EditServerDetailsListener. Fields are filled from the host EditServerActivity's
 * server when it has one. Otherwise they come from the arguments packed by newInstance, and
 * failing that only the host's selected language is shown. On save, the address is normalized,
 * matched against Patterns.WEB_URL and test-fed to Retrofit before onSaveServerDetails is called.
 * Language choice, QR import and deletion only forward clicks to the listener, and onAttach throws
 * unless the host implements it.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.application.Language
import retrofit2.Retrofit

class EditServerDetailsFragment : Fragment() {

    companion object {
        /**
         * Any argument may be null. The bundle keys are the ones onCreateView reads back, and the
         * server_url key alone decides whether the arguments are used.
         */
        fun newInstance(name: String?, address: String?, languageKey: String?, identityProviderFromUrl: String?): EditServerDetailsFragment {
            val fragment = EditServerDetailsFragment()
            fragment.arguments = bundleOf(
                "name" to name,
                "server_url" to address,
                "language_key" to languageKey,
                "identityproviderid_from_url" to identityProviderFromUrl
            )
            return fragment
        }
    }

    interface EditServerDetailsListener {
        fun onSaveServerDetails(serverName: String, serverUrl:String, identityProviderFromUrl: String?)
        fun onDeleteServer()
        fun onAddServerFromQR()
        fun onLanguageClicked()
    }

    private var listener: EditServerDetailsListener? = null
    /**
     * Assigned only from arguments when the host has no server, so an existing server is saved
     * with null here.
     */
    private var identityProviderFromUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_edit_server_details, container, false)

        val parentActivity = activity as EditServerActivity

        val server = parentActivity.server

        view.findViewById<Button>(R.id.save_server_btn).setOnClickListener(saveServerOnClickListener)
        view.findViewById<LinearLayout>(R.id.language_selection).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onLanguageClicked()
            }
        })

        // The same button adds a server from a QR code for a new server and deletes an existing
        // one, with its label switched to the delete text.
        if(parentActivity.isNewServer)
            view.findViewById<Button>(R.id.add_server_qr_btn).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    listener?.onAddServerFromQR()
                }
            })
        else {
            view.findViewById<Button>(R.id.add_server_qr_btn).text = getString(R.string.edit_server_view_controller_delete_server)
            view.findViewById<Button>(R.id.add_server_qr_btn).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    listener?.onDeleteServer()
                }
            })
        }

        // An empty or absent server_url counts as no arguments, even if name or language_key were
        // given.
        val hasArguments = !arguments?.getString("server_url").isNullOrEmpty()

        if(server != null) {
            view.findViewById<EditText>(R.id.server_name_edit).setText(server.name)
            view.findViewById<EditText>(R.id.server_url_edit).setText(server.address)
            view.findViewById<TextView>(R.id.selected_language_title).text = Language.getLanguageForKey(server.languageKey)?.title
        } else if (hasArguments){
            val name = arguments?.getString("name")
            val url = arguments?.getString("server_url")
            val languageKey = arguments?.getString("language_key")
            identityProviderFromUrl = arguments?.getString("identityproviderid_from_url")
            view.findViewById<EditText>(R.id.server_name_edit).setText(name)
            view.findViewById<EditText>(R.id.server_url_edit).setText(url)
            // Without a language key the title is left as inflated. A key with no matching
            // Language sets it to null.
            languageKey?.let {
                view.findViewById<TextView>(R.id.selected_language_title).text = Language.getLanguageForKey(it)?.title
            }
        } else {
            view.findViewById<TextView>(R.id.selected_language_title).setText(parentActivity.selectedLanguage.title)
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EditServerDetailsListener)
            listener = context
        else
            throw RuntimeException("$context must implement EditServerDetailsListener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private val saveServerOnClickListener = object: View.OnClickListener {
        override fun onClick(view: View) {

            requireView().findViewById<EditText>(R.id.server_name_edit).error = null
            requireView().findViewById<EditText>(R.id.server_url_edit).error = null

            val name = requireView().findViewById<EditText>(R.id.server_name_edit).text
            val address = requireView().findViewById<EditText>(R.id.server_url_edit).text

            // A blank name or address returns without an error, unlike an invalid URL below.
            if(name.isNullOrBlank() || address.isNullOrBlank()) {
                return
            }

            // Normalize url
            var normalizedUrl = if(address.startsWith("http://") || address.startsWith("https://")) address.toString() else "http://$address"
            // Retrofit rejects a base URL whose path does not end in a slash, so this must happen
            // before the builder test.
            if(!normalizedUrl.endsWith("/"))
                normalizedUrl += "/"

            if(!Patterns.WEB_URL.matcher(normalizedUrl).matches()) {
                requireView().findViewById<EditText>(R.id.server_url_edit).error = getString(R.string.edit_server_view_controller_error_invalid_url)
                return
            }
            // try to create a working api client:
            try {
                // The built instance is discarded. Building serves only to surface an
                // IllegalArgumentException for an address that Patterns.WEB_URL let through.
                Retrofit.Builder().baseUrl(normalizedUrl).build()
            } catch (e: IllegalArgumentException) {
                requireView().findViewById<EditText>(R.id.server_url_edit).error = getString(R.string.edit_server_view_controller_error_invalid_url)
                return
            }
            // The listener gets the normalized URL, not the text as typed.
            listener?.onSaveServerDetails(name.toString(), normalizedUrl, identityProviderFromUrl)
        }
    }
}
