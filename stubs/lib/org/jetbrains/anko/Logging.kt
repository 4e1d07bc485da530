// Stand-in for Anko's logging (org.jetbrains.anko.AnkoLogger and its log extension functions),
// written for this build with only the members the app calls. Every call writes one line to
// android.util.Log under the logger's tag; no level filtering is done here.
package org.jetbrains.anko

import android.util.Log

/** A class whose log lines are tagged with [loggerTag], by default the class's simple name. */
interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.ifEmpty { javaClass.name.substringAfterLast('.') }
}

/** Writes [message] (its toString(), or "null") at [level] under the logger's tag. */
@PublishedApi
internal fun AnkoLogger.ankoLog(level: Int, message: Any?, thr: Throwable?) {
    val tag = loggerTag
    val text = message?.toString() ?: "null"
    when (level) {
        Log.VERBOSE -> if (thr != null) Log.v(tag, text, thr) else Log.v(tag, text)
        Log.DEBUG -> if (thr != null) Log.d(tag, text, thr) else Log.d(tag, text)
        Log.INFO -> if (thr != null) Log.i(tag, text, thr) else Log.i(tag, text)
        Log.WARN -> if (thr != null) Log.w(tag, text, thr) else Log.w(tag, text)
        else -> if (thr != null) Log.e(tag, text, thr) else Log.e(tag, text)
    }
}

fun AnkoLogger.verbose(message: Any?, thr: Throwable? = null) = ankoLog(Log.VERBOSE, message, thr)
fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) = ankoLog(Log.DEBUG, message, thr)
fun AnkoLogger.info(message: Any?, thr: Throwable? = null) = ankoLog(Log.INFO, message, thr)
fun AnkoLogger.warn(message: Any?, thr: Throwable? = null) = ankoLog(Log.WARN, message, thr)
fun AnkoLogger.error(message: Any?, thr: Throwable? = null) = ankoLog(Log.ERROR, message, thr)

// Lazy forms: the message is built by the lambda at the call.
inline fun AnkoLogger.verbose(message: () -> Any?) = ankoLog(Log.VERBOSE, message(), null)
inline fun AnkoLogger.debug(message: () -> Any?) = ankoLog(Log.DEBUG, message(), null)
inline fun AnkoLogger.info(message: () -> Any?) = ankoLog(Log.INFO, message(), null)
inline fun AnkoLogger.warn(message: () -> Any?) = ankoLog(Log.WARN, message(), null)
inline fun AnkoLogger.error(message: () -> Any?) = ankoLog(Log.ERROR, message(), null)
