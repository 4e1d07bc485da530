/*
 * One about row: a label and a value that may be null.
 */
package com.dorrivan.dorrivan.application.account

class AboutItem(val title: String, val subtitle: String?) {
}
