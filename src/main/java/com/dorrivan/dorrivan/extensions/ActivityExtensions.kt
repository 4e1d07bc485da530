/*
 * Sets or clears FLAG_SECURE on the activity's window, which blocks screenshots and hides the
 * window from non-secure displays.
 */
package com.dorrivan.dorrivan.extensions

import android.app.Activity
import android.view.WindowManager

fun Activity.setSecure() {
    window.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
    )
}

fun Activity.clearSecure() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}
