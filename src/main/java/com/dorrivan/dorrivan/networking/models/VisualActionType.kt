/*
 * Maps the numeric JSON action codes. Only 1 and 256 are recognised.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

enum class VisualActionType(val value: Int) {
    @SerializedName("1") URL(1),
    @SerializedName("256") DRILL_THROUGH(256)
}
