/*
 * Collects a username, password and auto-login choice for the server being edited and passes them
 * to the host activity through EditServerCredentialsListener. The host must be an
 * EditServerActivity, because onCreateView casts to it to prefill the fields from its server. It
 * must also implement the listener, because onAttach throws otherwise. setSecure is applied to the
 * activity when the view is created and clearSecure in onDetach, so the two bracket the fragment's
 * time on screen. The save button validates and calls onSaveCredentials, while the empty-login
 * button calls onSaveEmptyLogin with no checks.
 */
package com.dorrivan.dorrivan.application.login.servers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.extensions.clearSecure
import com.dorrivan.dorrivan.extensions.setSecure

class EditServerCredentialsFragment : Fragment() {

    interface EditServerCredentialsListener {
        fun onSaveCredentials(username: String, password: String, autoLoginEnabled: Boolean)
        fun onSaveEmptyLogin()
    }

    private var listener: EditServerCredentialsListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_edit_server_credentials, container, false)

        activity?.setSecure()

        view.findViewById<Button>(R.id.save_login_btn).setOnClickListener(saveCredentialsOnClickListener)
        view.findViewById<Button>(R.id.save_server_empty_login_btn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onSaveEmptyLogin()
            }
        })

        val parentActivity = activity as EditServerActivity

        // For a new server the fields stay empty and the switch is not set here. Otherwise the
        // switch reflects the app-wide autoLoginEnabled setting, not a value stored on the server.
        parentActivity.server?.let {server ->
            if(server.username != null)
                view.findViewById<EditText>(R.id.server_username_edit).setText(server.username)
            if(server.password != null)
                view.findViewById<EditText>(R.id.server_password_edit).setText(server.password)

            view.findViewById<SwitchCompat>(R.id.auto_login_switch).isChecked = defaultSettingsHelper.autoLoginEnabled
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EditServerCredentialsListener)
            listener = context
        else
            throw RuntimeException("$context must implement EditServerCredentialsListener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        activity?.clearSecure()
    }

    private val saveCredentialsOnClickListener = object: View.OnClickListener {
        override fun onClick(view: View) {

            requireView().findViewById<EditText>(R.id.server_username_edit).error = null
            requireView().findViewById<EditText>(R.id.server_password_edit).error = null

            val username = requireView().findViewById<EditText>(R.id.server_username_edit).text
            val password = requireView().findViewById<EditText>(R.id.server_password_edit).text

            // Blank or whitespace-only input returns silently, with no error message and no
            // listener call. The text is turned into a String only after this check.
            if(username.isNullOrBlank() || password.isNullOrBlank()) {
                return
            }

            // The switch is read at click time, so a toggle made after prefill is what gets saved.
            listener?.onSaveCredentials(username.toString(), password.toString(), requireView().findViewById<SwitchCompat>(R.id.auto_login_switch).isChecked)
        }
    }
}
