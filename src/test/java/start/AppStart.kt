/*
 * Reads the bridge's private plugins field by reflection and prints its keys sorted, so the output
 * does not depend on the map's order.
 */
package start

import com.fendator.capacitor.MainActivity
import com.getcapacitor.Bridge
import com.getcapacitor.PluginHandle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: Robolectric creates App and MainActivity as Android does, then this
 * prints the plugins that the bridge holds and the page it loaded, and stops.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        // getDeclaredField looks only at Bridge itself, and isAccessible lifts the private check.
        // The cast is unchecked, so a different field type would fail only when the map is used.
        @Suppress("UNCHECKED_CAST")
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }
            .get(bridge) as Map<String, PluginHandle>
        println("App: ${activity.application.javaClass.name}, activity: ${activity.javaClass.name}")
        println("The bridge holds ${plugins.size} plugins:")
        plugins.keys.sorted().forEach { println("  $it") }
        println("Page: ${bridge.webView.url}")
    }
}
