// Host-side test runner: Robolectric's runner with the AndroidKeyStore stand-in registered before
// any test (and so before the Application) starts. Use @RunWith(HostRunner::class).
package standin

import org.robolectric.RobolectricTestRunner

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreProvider.install()
    }
}
