// Host-side test runner: Robolectric's runner with the AndroidKeyStore stand-in registered before
// any test (and so before the Application) starts. Use @RunWith(HostRunner::class).
package standin

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreProvider.install()
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        // A device process creates its Application once, while here each test creates one: the
        // Picasso singleton that this test's Application set is cleared for the next one.
        Class.forName("com.squareup.picasso.Picasso", true, Thread.currentThread().contextClassLoader)
            .getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        super.afterTest(method, bootstrappedMethod)
    }
}
