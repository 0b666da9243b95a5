/*
 * Runs under Robolectric against a fully set-up MainActivity and its Capacitor bridge, and checks
 * what the FendatorAnalytics plugin sends to the page. One test stores an auth type and then asks
 * the plugin to report readiness. The other pushes a simple event through the plugin's presenter.
 * Each test polls until its listener has collected an event, then inspects the last one.
 */
package com.fendator.capacitor.plugin.analytics

import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.MainActivity
import com.getcapacitor.AppUUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import plugins.findAnalyticsPlugin
import security.WebsiteSecurity
import testing.call
import testing.listen
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class FendatorAnalyticsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity and
     * bridge.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge

    @Test
    fun readyPageGetsTheAppOpenActivity() {
        // This runs before notifyReadyForMessages, and the assertion below expects auth type 2 to
        // appear as scope AUTHENTICATED.
        activity.getSharedPreferences(WebsiteSecurity.PREFS_NAME, 0).edit().putInt(WebsiteSecurity.KEY_AUTH_TYPE, 2).commit()
        // The listener is registered before the call so that an event emitted straight away is
        // still collected.
        val events = bridge.listen("FendatorAnalytics", FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY)
        bridge.call("FendatorAnalytics", "notifyReadyForMessages")

        assertTrue(waitFor { events.isNotEmpty() })
        // The last event is checked, so earlier events on this channel do not affect the result.
        val event = events.last()
        assertEquals("PUSH_NOTIFICATIONS_ENABLED", event.getString("type"))
        assertEquals(AppUUID.getAppUUID(activity), event.getString("contentId"))
        assertEquals("AUTHENTICATED", event.getString("scope"))
    }

    @Test
    fun simpleEventsReachThePageWithTheirFields() {
        val events = bridge.listen("FendatorAnalytics", FendatorAnalytics.ANALYTICS_EVENT_SIMPLE)
        findAnalyticsPlugin(activity.bridge).presenter.trackSimpleEvent(
            AnalyticsSimpleEvent("DOCUMENT_PREVIEWED", "https://x/doc.pdf", "application/pdf: Previewed", "App")
        )

        assertTrue(waitFor { events.isNotEmpty() })
        val event = events.last()
        assertEquals("DOCUMENT_PREVIEWED", event.getString("message"))
        assertEquals("https://x/doc.pdf", event.getString("contentId"))
        assertEquals("application/pdf: Previewed", event.getString("contentType"))
        assertEquals("App", event.getString("scope"))
    }
}
