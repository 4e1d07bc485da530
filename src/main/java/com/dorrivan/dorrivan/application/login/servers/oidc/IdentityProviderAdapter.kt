/*
 * A RecyclerView adapter that lists identity providers, each with a name and icon. It calls the
 * given Listener with the provider the user taps. The username-and-password entry is recognised by
 * its id and shown with a localised label and no icon.
 */
package com.dorrivan.dorrivan.application.login.servers.oidc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.networking.models.IdentityProvider
import com.dorrivan.dorrivan.realmmodels.USERNAME_AND_PASSWORD_IDENTIFIER

class IdentityProviderAdapter(
    private val providers: List<IdentityProvider>,
    listener: Listener): RecyclerView.Adapter<IdentityProviderAdapter.ViewHolder>() {

    interface Listener {
        fun onIdentityProviderSelected(identityProvider: IdentityProvider)
    }

    /**
     * One shared listener serves every row. It reads the provider from the row view's tag, so
     * onBindViewHolder must set the tag before any click, or this cast fails.
     */
    private val onClickListener = View.OnClickListener {
        (it.tag as IdentityProvider).also {
            listener.onIdentityProviderSelected(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_identity_provider_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return providers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.apply {
            view.apply {
                context.also { context ->
                    providers[position].also { identityProvider ->

                        val isUsernameProvider = identityProvider.id == USERNAME_AND_PASSWORD_IDENTIFIER

                        // INVISIBLE hides the icon but keeps its space in the layout, so the
                        // username-and-password entry's name lines up with the other names.
                        providerName.text = if (isUsernameProvider) context.getString(R.string.identity_provider_view_controller_cell_usernameAndPassword) else identityProvider.name
                        imageView.visibility = if (isUsernameProvider) View.INVISIBLE else View.VISIBLE

                        // The icon is loaded even for the username-and-password entry, into a view
                        // that stays hidden.
                        Picasso.get().load(identityProvider.getIconUrl()).into(imageView)

                        view.tag = identityProvider
                        setOnClickListener(onClickListener)
                    }
                }
            }
        }
    }

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val providerName: TextView = view.findViewById(R.id.provider_name)
        val imageView: ImageView = view.findViewById(R.id.provider_image)
    }
}
