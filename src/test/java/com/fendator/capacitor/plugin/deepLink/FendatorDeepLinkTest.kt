/*
 * Drives the deep-link plugin through a Robolectric-built MainActivity and its Capacitor bridge,
 * checking that view intents become appUrlOpen events for the page. Each test listens for events,
 * feeds intents through the activity controller and polls with waitFor. The order of listen,
 * notifyReadyForMessages and newIntent therefore decides what each assertion may see. JUnit builds
 * a new instance per test, so the controller and bridge are fresh and no held link or ready state
 * carries over.
 */
package com.fendator.capacitor.plugin.deepLink

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.fendator.capacitor.MainActivity
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.call
import testing.listen
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class FendatorDeepLinkTest {
    /**
     * setup() runs the activity through create, start and resume, so the bridge exists before any
     * test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val bridge = controller.get().bridge

    @Test
    fun viewIntentWaitsForTheReadyPageThenOpensTheUrl() {
        val opened = bridge.listen("FendatorDeepLink", "appUrlOpen")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/news/1")))
        // A short wait that ends with no event shows the link is held while the page has not yet
        // said it is ready.
        assertFalse(waitFor(300) { opened.isNotEmpty() })

        bridge.call("FendatorDeepLink", "notifyReadyForMessages")
        assertTrue(waitFor { opened.isNotEmpty() })
        assertEquals("https://app.example/news/1", opened.last().getString("url"))
        // Once forwarded, the cached link is not sent again on the next resume.
        controller.pause().resume()
        assertFalse(waitFor(300) { opened.size > 1 })

        // Both intents carry a url, but only the ACTION_VIEW one may arrive: the list must reach
        // exactly 2 entries with news/2 last.
        controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("https://app.example/ignored")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/news/2")))
        assertTrue(waitFor { opened.size == 2 })
        assertEquals("https://app.example/news/2", opened.last().getString("url"))
    }

    @Test
    fun fendatorLinkFromAnotherAppResolvesToMainActivityAndReachesThePage() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("fendator://offers/42")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolution goes through the package manager, so this checks the activity's intent filter
        // for the custom scheme rather than the plugin itself.
        val resolved = controller.get().packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)
        assertEquals(MainActivity::class.java.name, resolved?.activityInfo?.name)

        val opened = bridge.listen("FendatorDeepLink", "appUrlOpen")
        // Here the page is ready before the intent arrives, so the link must reach it with no
        // further signal.
        bridge.call("FendatorDeepLink", "notifyReadyForMessages")
        controller.newIntent(link)
        assertTrue(waitFor { opened.isNotEmpty() })
        assertEquals("fendator://offers/42", opened.last().getString("url"))
    }

    @Test
    fun sessionIdIsStableAndLoggingStatusIsAccepted() {
        // Two calls in one activity must give the same non-negative id.
        val id = bridge.call("FendatorDeepLink", "getLoggingSessionID").data.getInt("LoggingSessionID")
        assertTrue(id >= 0)
        assertEquals(id, bridge.call("FendatorDeepLink", "getLoggingSessionID").data.getInt("LoggingSessionID"))
        assertTrue(bridge.call("FendatorDeepLink", "setDeepLinkLoggingStatus", JSObject().put("enable", true)).success)
    }
}
