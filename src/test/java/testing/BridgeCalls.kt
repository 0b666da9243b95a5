/*
 * Lets Robolectric tests drive Capacitor plugins as the web page would. send builds a PluginCall
 * whose replies go to a fresh RecordingHandler, call waits for the first reply, and listen
 * subscribes to an event and exposes its payloads as a live list. Waiting idles the main looper in
 * a loop, because Robolectric's paused main looper runs posted work only when it is idled.
 */
package testing

import android.os.Looper
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** One answer that the bridge sent back for a call: its data on success, its error otherwise. */
class Answer(val success: Boolean, val data: JSObject, val error: JSObject)

/** Records what the bridge sends back to the page for the calls made through it. */
class RecordingHandler(bridge: Bridge) : MessageHandler(bridge, WebView(bridge.context), null) {
    /**
     * The list is copy-on-write because answers are added from the bridge's thread while the test
     * thread reads them.
     */
    val answers = CopyOnWriteArrayList<Answer>()

    override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
        // A null errorResult marks success, and a missing result becomes an empty JSObject, so
        // data and error are never null.
        answers += Answer(
            errorResult == null,
            JSObject(successResult?.toString() ?: "{}"),
            JSObject(errorResult?.toString() ?: "{}"),
        )
    }
}

/**
 * The counter is shared so that each call in the process gets its own callback id: test-1, then
 * test-2, and so on.
 */
private val callbackIds = AtomicInteger()

/** Idles the main looper until [done] holds or [timeoutMs] passes (plugin calls run on the bridge's thread). */
fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    // done is checked before each idle, so a condition that already holds returns at once. The
    // deadline is checked only between polls, so a wait can run over by one idle plus 5 ms. A
    // timeout gives false rather than an exception, which leaves the decision to the caller.
    while (!done()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return true
}

/** Makes a call as the page does (pluginId, methodName, options) without waiting; answers land in the handler. */
fun Bridge.send(pluginId: String, methodName: String, options: JSObject = JSObject()): RecordingHandler {
    // Each call gets its own handler, so the answers of calls made side by side never mix.
    val handler = RecordingHandler(this)
    callPluginMethod(pluginId, methodName, PluginCall(handler, pluginId, "test-${callbackIds.incrementAndGet()}", methodName, options))
    return handler
}

/** Makes a call as the page does, waits for its first answer, then lets the main thread catch up. */
fun Bridge.call(pluginId: String, methodName: String, options: JSObject = JSObject(), timeoutMs: Long = 5000): Answer {
    val handler = send(pluginId, methodName, options)
    // check throws IllegalStateException naming the plugin and method when no answer comes in
    // time.
    check(waitFor(timeoutMs) { handler.answers.isNotEmpty() }) { "$pluginId.$methodName gave no answer" }
    shadowOf(Looper.getMainLooper()).idle()
    return handler.answers.first()
}

/** Listens to a plugin's event as the page does; every event's data lands in the returned list. */
fun Bridge.listen(pluginId: String, eventName: String): List<JSObject> {
    // addListener's answers keep landing on this one handler, one per emitted event, since
    // Capacitor keeps the call to send later events through it.
    val handler = send(pluginId, "addListener", JSObject().put("eventName", eventName))
    waitFor { getPlugin(pluginId).instance.hasListenersFor(eventName) }
    // The list is a view over handler.answers rather than a copy, so events that arrive later show
    // up in it.
    return object : AbstractList<JSObject>() {
        override val size get() = handler.answers.size
        override fun get(index: Int) = handler.answers[index].data
    }
}

/**
 * The method is looked up on Plugin itself, where getDeclaredMethod finds it, and invoked on the
 * subclass instance; isAccessible lifts the access check.
 */
private fun com.getcapacitor.Plugin.hasListenersFor(eventName: String): Boolean =
    com.getcapacitor.Plugin::class.java.getDeclaredMethod("hasListeners", String::class.java)
        .apply { isAccessible = true }.invoke(this, eventName) as Boolean
