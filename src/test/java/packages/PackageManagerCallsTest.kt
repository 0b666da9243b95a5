/*
 * Checks PackageManagerCalls' wrappers against Robolectric's package manager for the app under
 * test. Package info is looked up by the app's own package name, and the launch intent must point
 * at MainActivity, so the manifest has to declare that activity as the launcher.
 */
package packages

import com.fendator.capacitor.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackageManagerCallsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pm = context.packageManager

    @Test fun getPackageInfo() {
        assertEquals(context.packageName, PackageManagerCalls.getPackageInfo(pm, context.packageName, 0).packageName)
    }

    @Test fun getLaunchIntentForPackageFindsTheLauncherActivity() {
        assertEquals(MainActivity::class.java.name, PackageManagerCalls.getLaunchIntentForPackage(pm, context.packageName)?.component?.className)
    }
}
