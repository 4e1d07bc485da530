/*
 * Enumerates server-list settings options, each mapped to its title string resource.
 */
package com.dorrivan.dorrivan.application.login.servers

import androidx.annotation.StringRes
import com.dorrivan.dorrivan.R

enum class Settings {
	AUTO_LOGIN;

	@get:StringRes
	val title: Int
		get() = when (this) {
			AUTO_LOGIN -> R.string.servers_view_controller_settings_autologin
		}
}
