/*
 * Client feature flags, combined by DeviceInfo into one capability mask.
 */
package com.dorrivan.dorrivan.networking.models

enum class DeviceCapability(val value: Int) {
    NONE(0),
    CANVAS(1),
    NoCookieSession(2)
}
