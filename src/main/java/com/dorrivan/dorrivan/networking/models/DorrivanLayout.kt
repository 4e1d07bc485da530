/*
 * Parsed layout with its pages, type and optional device settings, plus one fixed built-in
 * automatic layout.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

data class DorrivanLayout(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("pages") val pages: List<DorrivanPage>?,
    @SerializedName("layoutType") val layoutType: LayoutType,
    @SerializedName("settings") val settings: DorrivanLayoutSettings?,
) {
    companion object {
        /**
         * Its settings are null, so layoutsEnabledForDevice never returns it.
         */
        val automaticLayout =
            DorrivanLayout("automatic", "Automatic", null, LayoutType.DASHBOARD, null)
    }
}
