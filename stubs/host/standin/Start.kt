// The start of the app on this machine, where Robolectric is its host: it does what the device
// would do and no more. It registers the device stand-ins (HostRunner: the AndroidKeyStore),
// starts the stand-in BI server on 127.0.0.1 with the proxy settings that lead the demo locator
// to it, sends the launcher's MAIN/LAUNCHER intent, follows the activities the app starts, then
// prints the resumed screen's class and visible texts and saves a screenshot to target/start.png.
// Run: mvn -B test -Dtest=Start
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = BiServer()
        println("Stand-in BI server: ${server.start()}")
        try {
            var activity: Activity = Host.launch(Host.launcherIntent)
            while (activity.isFinishing) activity = Host.next() ?: break
            Host.waitUntil { true }

            println("Resumed activity: ${activity.javaClass.name}")
            Host.visibleTexts(activity.window.decorView).forEach { println("  $it") }

            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        } finally {
            server.shutdown()
        }
    }
}
