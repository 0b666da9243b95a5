/*
 * Robolectric calls onSetupApplicationState before each test. The resets reach private static
 * fields by reflection: get takes null because there is no instance, and the casts assume that the
 * fields hold mutable maps.
 */
package testing

import android.content.pm.PackageInfo
import androidx.core.content.FileProvider
import androidx.media3.session.MediaSession
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowWebView

/**
 * Sets up Robolectric's device before each test as a real device and a new app process have it: a
 * WebView package for Capacitor's version check, and no media sessions or FileProvider roots left
 * from an earlier test (Media3 and FileProvider keep them in process-wide maps that Robolectric does
 * not reset, while each test has its own data folder).
 */
class DeviceSetup : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                // Capacitor reads the major version from versionName, and this one must be high
                // enough to pass its minimum.
                packageName = "com.google.android.webview"
                versionName = "130.0.6723.58"
            }
        )
        val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP")
        sessions.isAccessible = true
        (sessions.get(null) as MutableMap<*, *>).clear()
        val roots = FileProvider::class.java.getDeclaredField("sCache")
        roots.isAccessible = true
        (roots.get(null) as MutableMap<*, *>).clear()
    }
}
