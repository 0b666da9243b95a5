package com.fendator.capacitor.plugin.system

import android.os.Looper
import com.fendator.capacitor.MainActivity
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The running MainActivity as Robolectric starts it. */
fun startMainActivity(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Calls plugins through the running MainActivity's bridge as the page does and collects the answers. */
class PluginCaller(val activity: MainActivity = startMainActivity().get()) :
    MessageHandler(activity.bridge, activity.bridge.webView, null) {
    class Answer(val id: String, val data: JSObject, val error: String?)

    private val answers = CopyOnWriteArrayList<Answer>()
    private var next = 0

    override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, error: PluginResult?) {
        answers.add(Answer(call.callbackId, JSObject(ok?.toString() ?: "{}"), error?.let { JSObject(it.toString()).getString("message") }))
    }

    fun call(plugin: String, method: String, data: JSObject = JSObject()): Answer {
        val id = "call${next++}"
        activity.bridge.callPluginMethod(plugin, method, PluginCall(this, plugin, id, method, data))
        return await(id) ?: throw AssertionError("$plugin.$method gave no answer")
    }

    /** Registers at once (the page's addListener, without the plugin thread); events carry the event name as id. */
    fun listen(plugin: String, event: String) {
        activity.bridge.getPlugin(plugin).invoke("addListener", PluginCall(this, plugin, event, "addListener", JSObject().put("eventName", event)))
    }

    fun await(id: String, timeoutMs: Long = 5000): Answer? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.firstOrNull { it.id == id }?.let { answers.remove(it); return it }
            Thread.sleep(5)
        }
        return null
    }
}
