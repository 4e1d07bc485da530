package com.dorrivan.dorrivan.networking.models

/**
 * Bit flags matched against [ServerInfo.rawCapabilities].
 */
enum class ServerCapability(val value: Int) {
  /**
   * NONE is zero, so the bitwise match in capabilities never selects it.
   */
  NONE(0),
  CANVAS(1),
  /**
   * A new entry needs its own single-bit value to be matched alone.
   */
  MOBILE_LANGUAGE_READY(2)
}
