package com.fendator.capacitor.plugin.deepLink

import android.content.Intent
import android.net.Uri
import com.fendator.capacitor.plugin.system.PluginCaller
import com.fendator.capacitor.plugin.system.startMainActivity
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FendatorDeepLinkTest {
    private val controller = startMainActivity()
    private val caller = PluginCaller(controller.get())

    @Test
    fun viewIntentWaitsForTheReadyPageThenOpensTheUrl() {
        caller.listen("FendatorDeepLink", "appUrlOpen")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/news/1")))
        assertNull(caller.await("appUrlOpen", 300))

        caller.call("FendatorDeepLink", "notifyReadyForMessages")
        assertEquals("https://app.example/news/1", caller.await("appUrlOpen")!!.data.getString("url"))

        controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("https://app.example/ignored")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/news/2")))
        assertEquals("https://app.example/news/2", caller.await("appUrlOpen")!!.data.getString("url"))
    }

    @Test
    fun sessionIdIsStableAndLoggingStatusIsAccepted() {
        val id = caller.call("FendatorDeepLink", "getLoggingSessionID").data.getInt("LoggingSessionID")
        assertTrue(id >= 0)
        assertEquals(id, caller.call("FendatorDeepLink", "getLoggingSessionID").data.getInt("LoggingSessionID"))
        assertNull(caller.call("FendatorDeepLink", "setDeepLinkLoggingStatus", JSObject().put("enable", true)).error)
    }
}
