package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Raw device bitmasks from JSON, decoded into sets of device types each time they are read.
 */
data class DorrivanLayoutSettings(
    @SerializedName("enabledFor") val rawEnabledFor: Int,
    @SerializedName("designedFor") val rawDesignedFor: Int,
) {
    /**
     * Recomputed on every access; for example, raw 6 (0b110) gives MOBILE and TABLET, while NONE
     * (value 0) never matches.
     */
    val enabledFor: Set<DorrivanDeviceType>
        get() {
            return DorrivanDeviceType.values().filter {
                (it.value and rawEnabledFor) > 0
            }.toSet()
        }
    /**
     * Decoded the same way from rawDesignedFor.
     */
    val designedFor: Set<DorrivanDeviceType>
        get() {
            return DorrivanDeviceType.values().filter {
                (it.value and rawDesignedFor) > 0
            }.toSet()
        }
}
