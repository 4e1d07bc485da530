/*
 * Device kinds as single-bit flags so one integer can combine several; tablet-or-phone picks the
 * type.
 */
package com.dorrivan.dorrivan.networking.models

enum class DorrivanDeviceType(val value: Int) {
    NONE(0b0),
    DESKTOP(0b1),
    MOBILE(0b10),
    TABLET(0b100),

    ;

    companion object {
        fun typeFromIsTablet(isTablet: Boolean): DorrivanDeviceType =
            if (isTablet) TABLET else MOBILE
    }
}
