@file:JvmName("DorrivanApplicationKt")

package com.dorrivan.dorrivan

/**
 * Resolved on first read. Reading it before DorrivanApplication.onCreate has run throws.
 */
val defaultSettingsHelper by lazy { DorrivanApplication.settingsHelper!! }
