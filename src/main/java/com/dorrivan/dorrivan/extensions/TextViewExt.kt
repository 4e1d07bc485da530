/*
 * Highlights only the first occurrence of a word in a TextView's text with a background color
 * span.
 */
package com.dorrivan.dorrivan.extensions

import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorInt

fun TextView.setColoredSpan(word: String, @ColorInt color: Int, ignoreCase: Boolean = false) {
    val coloredText = SpannableString(text)
    // If the word is missing, indexOf returns -1, so setSpan gets a negative start and throws
    // IndexOutOfBoundsException; the catch then prints a message and leaves the text unchanged.
    val startSpanIndex = text.indexOf(word,0, ignoreCase)
    val endSpanIndex = startSpanIndex + word.length

    try {
        coloredText.setSpan(BackgroundColorSpan(color), startSpanIndex, endSpanIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text = coloredText
    } catch (e: IndexOutOfBoundsException) {
        System.out.print("'$word' was not not found in TextView text")
    }
}
