/*
 * Layout kinds, each paired with a drawable icon.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName
import com.dorrivan.dorrivan.R

enum class LayoutType(val value: Int) {
    @SerializedName("0")
    DASHBOARD(0),
    @SerializedName("1")
    REPORT(1);

    val imageId: Int
        get() {
            // This when covers every constant, so a new layout needs a drawable here.
            return when (this) {
                LayoutType.DASHBOARD -> R.drawable.ic_dashboardlayout
                LayoutType.REPORT -> R.drawable.ic_reportlayout
            }
        }
}
