package com.fendator.capacitor.plugin.analytics

import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.system.PluginCaller
import com.getcapacitor.AppUUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugins.findPlugin
import security.WebsiteSecurity

@RunWith(RobolectricTestRunner::class)
class FendatorAnalyticsTest {
    private val caller = PluginCaller()
    private val activity = caller.activity

    @Test
    fun readyPageGetsTheAppOpenActivity() {
        activity.getSharedPreferences(WebsiteSecurity.PREFS_NAME, 0).edit().putInt(WebsiteSecurity.KEY_AUTH_TYPE, 2).commit()
        caller.listen("FendatorAnalytics", FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY)
        caller.call("FendatorAnalytics", "notifyReadyForMessages")

        val event = caller.await(FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY)!!.data
        assertEquals("PUSH_NOTIFICATIONS_ENABLED", event.getString("type"))
        assertEquals(AppUUID.getAppUUID(activity), event.getString("contentId"))
        assertEquals("AUTHENTICATED", event.getString("scope"))
    }

    @Test
    fun simpleEventsReachThePageWithTheirFields() {
        caller.listen("FendatorAnalytics", FendatorAnalytics.ANALYTICS_EVENT_SIMPLE)
        findPlugin(activity.bridge).presenter.trackSimpleEvent(
            AnalyticsSimpleEvent("DOCUMENT_PREVIEWED", "https://x/doc.pdf", "application/pdf: Previewed", "App")
        )

        val event = caller.await(FendatorAnalytics.ANALYTICS_EVENT_SIMPLE)!!.data
        assertEquals("DOCUMENT_PREVIEWED", event.getString("message"))
        assertEquals("https://x/doc.pdf", event.getString("contentId"))
        assertEquals("application/pdf: Previewed", event.getString("contentType"))
        assertEquals("App", event.getString("scope"))
    }
}
