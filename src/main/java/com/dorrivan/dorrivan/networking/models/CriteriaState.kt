/*
 * Selection state of a criteria entry, read by Gson from the serialized names "0", "1", "2" and
 * "-1", and turned into a radio or checkbox icon for display.
 */
package com.dorrivan.dorrivan.networking.models

import com.google.gson.annotations.SerializedName
import com.dorrivan.dorrivan.R

enum class CriteriaState(val value: Int) {
    @SerializedName("0")
    NONE(0),

    @SerializedName("1")
    SELECTED(1),

    @SerializedName("2")
    PARTIALLY_SELECTED(2),

    @SerializedName("-1")
    MORE(-1);

    /**
     * Circle icons are used for single-select and square icons otherwise. PARTIALLY_SELECTED has
     * no radio form, so it shows a plain circle. MORE gives null, meaning no icon. For example,
     * SELECTED with singleSelect false gives ic_check_square.
     */
    fun imageIdForMode(singleSelect: Boolean): Int? {
        return when (this) {
            NONE -> {
                return if (singleSelect) {
                    R.drawable.ic_circle
                } else {
                    R.drawable.ic_square
                }
            }
            SELECTED -> {
                return if (singleSelect) {
                    R.drawable.ic_check_circle
                } else {
                    R.drawable.ic_check_square
                }
            }
            PARTIALLY_SELECTED -> {
                return if (singleSelect) {
                    R.drawable.ic_circle
                } else {
                    R.drawable.ic_minus_square
                }
            }
            MORE -> {
                return null
            }
        }
    }
}
