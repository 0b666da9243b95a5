package com.fendator.capacitor

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.call
import testing.listen
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge

    @Test
    fun startsTheBridgeWithEveryPluginAndAnswersThePage() {
        val names = listOf(
            "FendatorAnalytics", "FendatorChirper", "FendatorDeepLink", "FendatorDocumentViewer",
            "FendatorFilePicker", "FendatorImageGallery", "FendatorValritorMsal", "FendatorKVStore",
            "FendatorMail", "FendatorParse", "FendatorPasscode", "FendatorPodcast", "FendatorSystem",
            "FendatorTabs",
        )
        names.forEach { assertTrue(it, bridge.getPlugin(it)?.instance != null) }

        // The page posts its call as JSON to the bridge's message handler, and gets the answer back
        // as a script that the web view runs.
        val webView = shadowOf(bridge.webView)
        val handler = webView.getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            """{"callbackId":"7","pluginId":"FendatorMail","methodName":"composeMail","options":{}}"""
        )
        assertTrue(waitFor { webView.lastEvaluatedJavascript?.contains("\"callbackId\":\"7\"") == true })
        val answer = JSONObject(webView.lastEvaluatedJavascript.substringAfter("(").substringBeforeLast(")"))
        assertTrue(answer.getBoolean("success"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun insetsReachThePageInDp() {
        val events = bridge.listen("FendatorSystem", "windowInsetsChanged")
        val rootView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40))
            .build()

        ViewCompat.dispatchApplyWindowInsets(rootView, insets)

        // xhdpi is density 2: 60 px and 40 px are 30 dp and 20 dp.
        assertEquals(30, FendatorSystem.topInsetDp)
        assertEquals(60, FendatorSystem.topInsetPx)
        assertEquals(20, FendatorSystem.bottomInsetDp)
        assertTrue(waitFor { events.isNotEmpty() })
        assertEquals(30, events.last().getInt("topInset"))
        assertEquals(20, events.last().getInt("bottomInset"))
        // The page can also ask for them.
        val answer = bridge.call("FendatorSystem", "getWindowInsets").data
        assertEquals(30, answer.getInt("topInset"))
        assertEquals(20, answer.getInt("bottomInset"))
    }
}
