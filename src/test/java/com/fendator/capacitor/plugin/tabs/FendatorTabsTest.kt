/*
 * Runs the FendatorTabs plugin through bridge.callPluginMethod with a MessageHandler that captures
 * every response. Responses to addListener calls are stored as events under their eventName. Other
 * responses are stored in results by callbackId, and rejections become {"error": message}. The
 * tests open modal web tabs, call the WebViewClient and WebChromeClient callbacks by hand, and
 * check each way a tab closes: close, a URL that matches the pattern, the back key, and login tabs
 * that are opened outside and closed when the app returns.
 */
package com.fendator.capacitor.plugin.tabs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.fendator.capacitor.MainActivity
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FendatorTabsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var bridge: Bridge
    private lateinit var handler: MessageHandler
    /**
     * The handler writes here and the polling helpers read from it.
     */
    private val results = ConcurrentHashMap<String, JSObject>()
    private val events = CopyOnWriteArrayList<Pair<String, JSObject>>()
    /**
     * Callback ids run cb0, cb1 and so on. setUp's three addListener calls use cb0–cb2, so the
     * first opened tab id is at least cb3.
     */
    private var nextId = 0

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        bridge = controller.get().bridge
        // Data comes from the error if there is one, otherwise from the ok result, and is "{}"
        // when both are null.
        handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, error: PluginResult?) {
                val data = JSObject((error ?: ok)?.toString() ?: "{}")
                // A listener call stays open, so every emitted event comes back through it and is
                // filed under the name it registered.
                if (call.methodName == "addListener") events.add(call.getString("eventName")!! to data)
                else results[call.callbackId] = if (error != null) JSObject().put("error", data.getString("message")) else data
            }
        }
        // All three listeners are registered before any test calls open.
        for (name in listOf("closed", "loadStarted", "loadFinished")) {
            bridge.callPluginMethod("FendatorTabs", "addListener", pluginCall("addListener", JSObject().put("eventName", name)))
        }
    }

    private fun pluginCall(method: String, data: JSObject) = PluginCall(handler, "FendatorTabs", "cb${nextId++}", method, data)

    /**
     * Each pass runs everything queued on the main looper, then sleeps 5 ms of real time. The
     * deadline is 5 s, and the message names what was awaited.
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Blocks until this call's callbackId has a result. It returns the resolved data or {"error":
     * message}.
     */
    private fun call(method: String, json: String): JSObject {
        val call = pluginCall(method, JSObject(json))
        bridge.callPluginMethod("FendatorTabs", method, call)
        await(method) { results.containsKey(call.callbackId) }
        return results.getValue(call.callbackId)
    }

    /**
     * Gives access to the plugin's modalViews map, which is keyed by tab id.
     */
    private fun plugin() = bridge.getPlugin("FendatorTabs").instance as FendatorTabs

    /**
     * The pattern is placed as-is into the open options. Returns the new tab id and the web view
     * stored for it.
     */
    private fun open(pattern: String = "/done$"): Pair<String, WebView> {
        val tabId = call("open", """{"url":"https://example.test/start","title":"Start","pattern":"$pattern",
            "theme":{"bgColor":[255,255,255,255],"fgColor":[0,0,0,255]}}""").getString("tabId")!!
        return tabId to plugin().modalViews.getValue(tabId).webView
    }

    private fun closedEvents() = events.filter { it.first == "closed" }.map { it.second }

    /** Waits for the modal's closed event and gives it; a second one fails. */
    private fun awaitClosed(): JSObject {
        await("closed") { closedEvents().isNotEmpty() }
        return closedEvents().single()
    }

    /**
     * A minimal main-frame GET request to pass to shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openShowsModalReportsLoadsAndActsOnItsTab() {
        val (tabId, webView) = open()
        assertTrue(tabId.startsWith("cb"))
        // Shows that open loaded the given URL into the modal's web view.
        assertEquals("https://example.test/start", shadowOf(webView).lastLoadedUrl)
        val container = webView.parent as LinearLayout
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        val client = shadowOf(webView).webViewClient
        // Robolectric's WebView loads no pages, so the client's callbacks are called by hand.
        client.onPageStarted(webView, "https://example.test/start", null)
        client.onPageFinished(webView, "https://example.test/start")
        // Registering the listeners emitted nothing, so exactly these two events arrive.
        await("load events") { events.size == 2 }
        assertEquals(listOf("loadStarted", "loadFinished"), events.map { it.first })
        assertEquals(tabId, events[0].second.getString("tabId"))
        assertEquals("https://example.test/start", events[1].second.getJSObject("result")!!.getString("url"))

        assertFalse(call("setTitle", """{"tabId":"$tabId","title":"Renamed"}""").has("error"))
        // The title view is looked up by id 10, as the plugin's layout is found in this test.
        val title = container.findViewById<TextView>(10)
        // The title changes after the call resolves, so the test waits for it.
        await("title") { title!!.text == "Renamed" }
        assertFalse(call("setRightButton", """{"tabId":"$tabId","title":"Share"}""").has("error"))
        assertEquals("Share", (container.findViewById<LinearLayout>(12)!!.getChildAt(0) as TextView).text)
        // An icon that can't be opened gives no button.
        assertFalse(call("setRightButton", """{"tabId":"$tabId","icon":"missing.png"}""").has("error"))
        // The right-button container, found earlier by id 12, is gone after the icon attempt.
        assertNull(container.findViewById<LinearLayout>(12))
        assertFalse(call("openUrl", """{"tabId":"$tabId","url":"https://example.test/next"}""").has("error"))
        assertEquals("https://example.test/next", shadowOf(webView).lastLoadedUrl)

        // The closed result carries the last loaded URL with userCancelled false. The tab leaves
        // modalViews and the dialog is dismissed.
        assertFalse(call("close", """{"tabId":"$tabId"}""").has("error"))
        val result = awaitClosed().getJSObject("result")!!
        assertEquals("https://example.test/next", result.getString("url"))
        assertFalse(result.getBool("userCancelled")!!)
        assertFalse(plugin().modalViews.containsKey(tabId))
        await("dismissed") { !dialog.isShowing }
    }

    @Test
    fun fileChooserGetsThePickedFileOnce() {
        val (_, webView) = open()
        val chosen = mutableListOf<Array<Uri>?>()
        // Asks for several image files. The callback collects every value the plugin passes back.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { chosen.add(it) }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // The plugin starts a picker for a result, and the shadow delivers one content URI as the
        // result data.
        val picker = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        await("chosen") { chosen.isNotEmpty() }
        // The callback ran exactly once, with a one-element array.
        assertEquals(listOf(listOf(Uri.parse("content://docs/1"))), chosen.map { it?.toList() })
    }

    @Test
    fun unknownTabOrMissingArgumentsAreRejected() {
        val (tabId, _) = open()
        assertEquals("No tab found with tabId: nope", call("close", """{"tabId":"nope"}""").getString("error"))
        assertEquals("`tabId` not provided", call("setTitle", """{"title":"x"}""").getString("error"))
        assertEquals("`title` not provided", call("setTitle", """{"tabId":"$tabId"}""").getString("error"))
        assertEquals("`url` not provided", call("openUrl", """{"tabId":"$tabId"}""").getString("error"))
        // A url of only spaces counts as missing.
        assertEquals("url parameter of call is missing", call("openLoginTab", """{"url":"  "}""").getString("error"))
    }

    @Test
    fun urlMatchingThePatternClosesTheModalWithThatUrl() {
        val (tabId, webView) = open()
        val client = shadowOf(webView).webViewClient
        // "/done$" must be found inside the full URL rather than match all of it. ".../done/not"
        // does not end in /done, so loading goes on (false). ".../done" does, so loading is
        // stopped and the modal closes.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.test/done/not")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.test/done")))
        val closed = awaitClosed()
        assertEquals(tabId, closed.getString("tabId"))
        assertEquals("https://example.test/done", closed.getJSObject("result")!!.getString("url"))
        assertFalse(closed.getJSObject("result")!!.getBool("userCancelled")!!)
    }

    @Test
    fun backKeyAtFirstPageClosesOnceAsCancelled() {
        val (tabId, _) = open()
        val dialog = ShadowDialog.getLatestDialog()
        // Two back presses on the first page; awaitClosed's single() proves only one closed event
        // came.
        repeat(2) { dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        val closed = awaitClosed()
        assertEquals(tabId, closed.getString("tabId"))
        assertTrue(closed.getJSObject("result")!!.getBool("userCancelled")!!)
    }

    @Test
    fun loginTabClosedByRedirectIntent() {
        // The login tab starts an outside activity whose data is the given URL.
        val tabId = call("openLoginTab", """{"url":"https://login.test/auth"}""").getString("tabId")
        assertEquals(Uri.parse("https://login.test/auth"), shadowOf(controller.get()).nextStartedActivity.data)
        controller.pause()
        // The redirect comes in as a new intent while the activity is paused, as it would when
        // returning from a browser.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://callback?code=1")))
        controller.resume()
        val closed = awaitClosed()
        assertEquals(tabId, closed.getString("tabId"))
        assertEquals("app://callback?code=1", closed.getJSObject("result")!!.getString("url"))
        assertFalse(closed.getJSObject("result")!!.getBool("userCancelled")!!)
    }

    @Test
    fun loginTabClosedAsCancelledOnResumeWithoutRedirect() {
        call("openLoginTab", """{"url":"https://login.test/auth"}""")
        // Resuming without a redirect closes the tab as cancelled with the original URL. The
        // second cycle checks that a closed tab is not reported again.
        controller.pause().resume()
        controller.pause().resume()
        val result = awaitClosed().getJSObject("result")!!
        assertEquals("https://login.test/auth", result.getString("url"))
        assertTrue(result.getBool("userCancelled")!!)
    }
}
