/*
 * Font styles that Gson maps from the annotated JSON names, each holding an integer value.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName

enum class DorrivanFontStyles(val value: Int) {
    @SerializedName("1")
    NORMAL(0b1),

    @SerializedName("2")
    BOLD(0b10),

    @SerializedName("3")
    ITALIC(0b11),

    @SerializedName("4")
    BOLD_ITALIC(0b100)
}
