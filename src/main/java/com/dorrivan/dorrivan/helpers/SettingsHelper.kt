/*
 * Stores app settings in one private SharedPreferences file through typed properties. Each getter
 * reads the stored value fresh, and each setter writes it back with apply. Missing values fall
 * back to false, null or 0. deviceId creates and stores a random UUID the first time it is read.
 * lastSelectedServer stores only a server id and looks it up in the persistent Realm when read.
 */
package com.dorrivan.dorrivan.helpers

import android.content.Context
import android.content.SharedPreferences
import com.dorrivan.dorrivan.application.browsefiles.BrowseFilesFragment
import com.dorrivan.dorrivan.extensions.md5
import com.dorrivan.dorrivan.realmmodels.ServerConnection
import java.util.UUID

class SettingsHelper(context: Context) {
    private val prefsFileName = "com.dorrivan.touch.prefs"
    private val deviceIdKey = "DeviceId"
    private val autoLoginEnabledKey = "AutoLoginEnabled"
    private val lastSelectedServerKey = "LastSelectedServer"
    private val startupDocumentKey = "StartupDocument"
    private val chartAnimationDisabledKey = "ChartAnimationDisabled"
    private val notificationTokenKey = "NotificationToken"
    private val preferredBrowseLayoutTypeKey = "PreferredBrowseLayoutType"

    private val prefs: SharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    /**
     * After the first read the same id comes back every time. apply updates the in-memory
     * preferences at once, so a second read in the same process already finds the id.
     */
    val deviceId: String get() {
        var id = prefs.getString(deviceIdKey, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(deviceIdKey, id).apply()
        }
        return id
    }

    var autoLoginEnabled: Boolean
        get() = prefs.getBoolean(autoLoginEnabledKey, false)
        set(value) = prefs.edit().putBoolean(autoLoginEnabledKey, value).apply()

    var isChartAnimationDisabled: Boolean
        get() = prefs.getBoolean(chartAnimationDisabledKey, false)
        set(value) = prefs.edit().putBoolean(chartAnimationDisabledKey, value).apply()

    var lastSelectedServer: ServerConnection?
        get() {
            // The id is looked up on every read, so a connection deleted from Realm comes back as
            // null.
            val serverId = prefs.getString(lastSelectedServerKey, null)
            return if (serverId != null) {
                RealmHelper.persistentRealm
                        .where(ServerConnection::class.java)
                        .equalTo("id", serverId)
                        .findFirst()
            } else null
        }
        set(value) = prefs.edit().putString(lastSelectedServerKey, value?.id).apply()

    var startUpDocumentId: String?
        get() = prefs.getString(startupDocumentKey, null)
        set(value) = prefs.edit().putString(startupDocumentKey, value).apply()

    var notificationToken: String?
        get() = prefs.getString(notificationTokenKey, null)
        set(value) = prefs.edit().putString(notificationTokenKey, value).apply()

    var preferredBrowseLayoutType: BrowseFilesFragment.BrowseLayoutType
        get() {
            // With no stored value, 0 is looked up. If no layout type matches the stored number,
            // first throws.
            val value = prefs.getInt(preferredBrowseLayoutTypeKey, 0)
            return BrowseFilesFragment.BrowseLayoutType.values().first { it.value == value }
        }
        set(value) = prefs.edit().putInt(preferredBrowseLayoutTypeKey, value.value).apply()

    fun generateDemoPassword(deviceId: String): String {
        return deviceId.md5().toUpperCase()
    }
}
