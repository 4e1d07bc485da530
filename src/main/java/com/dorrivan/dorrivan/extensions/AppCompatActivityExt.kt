/*
 * Shortcuts that each run a single fragment transaction on the support fragment manager, targeting
 * the container frameId, and commit it.
 */
package com.dorrivan.dorrivan.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int) {
    // commit() runs asynchronously and throws IllegalStateException once the activity has saved
    // its state.
    supportFragmentManager.beginTransaction().add(frameId, fragment).commit()
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int) {
    supportFragmentManager.beginTransaction().replace(frameId, fragment).commit()
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int, backStackTitle: String) {
    // Adding to the back stack under backStackTitle lets Back undo the replace.
    supportFragmentManager.beginTransaction().replace(frameId, fragment).addToBackStack(backStackTitle).commit()
}

/**
 * The animations run on enter, on exit, and in reverse when the entry is popped.
 */
fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int, enterAnim: Int, exitAnim: Int,
    popEnter: Int, popExit: Int, backStackTitle: String) {
    supportFragmentManager.beginTransaction()
        .setCustomAnimations(enterAnim, exitAnim, popEnter, popExit)
        .replace(frameId, fragment).addToBackStack(backStackTitle).commit()
}
