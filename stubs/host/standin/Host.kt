// The host's part of running the app under Robolectric, in place of the device's system: it
// launches the activities the app asks for, hands results back to the activity that asked, and
// runs the main looper while the app's background work (network calls) finishes.
package standin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The intent the launcher sends for the app: the manifest's MAIN/LAUNCHER activity. */
    val launcherIntent: Intent
        get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)

    /** Runs the main looper until [condition] holds or [timeoutMs] has passed. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for the app" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [ms] milliseconds, while late answers arrive. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() > end }
    }

    /** Starts, as the system does, the activity the intent resolves to, and returns it resumed. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: throw IllegalStateException("No activity for $intent")
        val activityClass = Class.forName(info.name) as Class<T>
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /** Launches the next activity that the app started, or returns null when it started none. */
    fun <T : Activity> next(): T? = shadowOf(app).nextStartedActivity?.let { launch(it) }

    /** Hands the result of a finished activity back to the activity that started it for one. */
    fun returnResult(from: Activity, to: Activity) {
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    /** The texts of the visible text views (buttons included) under [view], in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> listOf()
    }
}
