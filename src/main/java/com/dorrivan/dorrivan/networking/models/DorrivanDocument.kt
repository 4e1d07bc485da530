/*
 * Parsed document that holds layouts and filters them to those enabled for the current phone or
 * tablet.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class DorrivanDocument(
    @SerializedName("layouts") val layouts: List<DorrivanLayout>?
) {

    fun layoutsEnabledForDevice(isTablet: Boolean): List<DorrivanLayout> {
        val deviceType = DorrivanDeviceType.typeFromIsTablet(isTablet)
        // A null layout list, null settings or an unset device bit each leave a layout out, so the
        // result may be empty.
        return layouts?.filter { layout ->
            layout.settings?.enabledFor?.contains(deviceType) == true
        } ?: emptyList()
    }
}
