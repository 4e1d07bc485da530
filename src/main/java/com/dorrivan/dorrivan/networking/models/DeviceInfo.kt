/*
 * Device and app-build details sent to the server. The secondary constructor fixes os to 1 and
 * takes the device id from defaultSettingsHelper. getDefault also reads the notification token
 * from there and adds the Android release.
 */
package com.dorrivan.dorrivan.networking.models

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.dorrivan.dorrivan.defaultSettingsHelper

data class DeviceInfo(
    @SerializedName("os") val os: Int,
    @SerializedName("AppVersion") val version: String,
    @SerializedName("AppBuild") val buildNumber: Int,
    @SerializedName("NotificationToken") val notificationToken: String?,
    @SerializedName("OSVersion") val androidVersion: String,
    @SerializedName("DeviceId") val deviceId: String,
    @SerializedName("DeviceCapabilities") val capabilities: Int
) {
    /**
     * The capability mask is CANVAS 1 plus NoCookieSession 2, which gives 3. Addition acts as
     * bitwise OR only while the flags stay distinct bits.
     */
    constructor(
        version: String,
        buildNumber: Int,
        notificationToken: String?,
        androidVersion: String
    ) : this(
        1,
        version,
        buildNumber,
        notificationToken,
        androidVersion,
        defaultSettingsHelper.deviceId,
        DeviceCapability.CANVAS.value + DeviceCapability.NoCookieSession.value
    )

    companion object {
        // Reads defaultSettingsHelper on each call, so the token and device id are current values.
        fun getDefault(): DeviceInfo {
            return DeviceInfo(
                "2.0.5",
                681,
                defaultSettingsHelper.notificationToken,
                Build.VERSION.RELEASE
            )
        }
    }
}
