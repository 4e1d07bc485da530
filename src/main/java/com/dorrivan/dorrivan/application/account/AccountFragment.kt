/*
 * Shows the selected server and offers log out, change server and about actions, which it forwards
 * to the hosting activity. The host must implement OnAccountInteractionListener. onAttach stores
 * the host and records the screen as appearing; onDetach clears it and records it as disappearing.
 * Click handlers call the listener null-safely, so a tap after detach does nothing.
 */
package com.dorrivan.dorrivan.application.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.defaultSettingsHelper
import com.dorrivan.dorrivan.helpers.Tracking
import org.jetbrains.anko.AnkoLogger

/**
 * A simple [Fragment] subclass.
 * Use the [AccountFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AccountFragment : Fragment(), AnkoLogger {

    /**
     * Non-null only between onAttach and onDetach.
     */
    private var listener: OnAccountInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account, container, false)

        // With no last selected server, the name falls back to the demo server label and the URL
        // text is set to null.
        view.findViewById<TextView>(R.id.server_name).text = defaultSettingsHelper.lastSelectedServer?.name
                ?: getString(R.string.account_view_controller_demo_server_name)
        view.findViewById<TextView>(R.id.server_url).text = defaultSettingsHelper.lastSelectedServer?.address

        view.findViewById<Button>(R.id.log_out).setOnClickListener {
            listener?.onLogOutSelected()
        }

        view.findViewById<Button>(R.id.change_server_btn).setOnClickListener {
            listener?.onChangeServerSelected()
        }

        view.findViewById<ConstraintLayout>(R.id.about_container).setOnClickListener {
            listener?.onAboutSelected()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attach throw, so a running fragment
        // always has a listener.
        if (context is OnAccountInteractionListener) {
            listener = context
            Tracking.Screens.ACCOUNT.trackAppearing()
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        Tracking.Screens.ACCOUNT.trackDisappearing()
    }

    interface OnAccountInteractionListener {
        fun onLogOutSelected()
        fun onChangeServerSelected()
        fun onAboutSelected()
    }

    companion object {
        @JvmStatic
        fun newInstance() = AccountFragment()
    }
}
