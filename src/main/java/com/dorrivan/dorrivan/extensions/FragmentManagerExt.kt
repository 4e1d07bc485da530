/*
 * Starts a transaction, lets the caller's lambda configure it, and commits whatever transaction
 * the lambda returns.
 */
package com.dorrivan.dorrivan.extensions

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().commit()
}
