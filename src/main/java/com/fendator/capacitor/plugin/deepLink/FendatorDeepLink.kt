/*
 * Forwards Android VIEW intents to the web frontend as appUrlOpen events carrying the url, but
 * only while the plugin is resumed and the frontend has declared itself ready. Otherwise
 * handleOnNewIntent caches the intent, and handleOnResume and notifyReadyForMessages later pass it
 * back through handleOnNewIntent. Only one intent is cached, so a newer unsent intent replaces an
 * older one. Optional debug logging, switched by the frontend, prefixes every message with a
 * random session number that the frontend can also query.
 */
package com.fendator.capacitor.plugin.deepLink

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.FendatorPlugin
import debug.LogLevel
import kotlin.math.abs
import kotlin.random.Random

@CapacitorPlugin(
    name = "FendatorDeepLink",
    permissions = []
)
class FendatorDeepLink : FendatorPlugin() {
    companion object {
        /**
         * Held in the companion, so the switch is shared by every instance and persists until the
         * frontend changes it or the process ends.
         */
        private var isDeepLinkLoggingEnabled: Boolean = false
        /**
         * Chosen once when the companion is initialised, so all log lines and getLoggingSessionID
         * replies in one process share it.
         */
        private val sessionIdentifierForLogging = abs(Random.nextInt())
        private const val EVENT_URL_OPEN = "appUrlOpen"
        private const val KEY_DEEPLINK_ENABLED = "enable"
        private const val KEY_DEEPLINK_SESSION_ID = "LoggingSessionID"
        private const val KEY_URL = "url"
    }

    @PluginMethod
    fun getLoggingSessionID(call: PluginCall) {
        call.resolve(JSObject()
            .put(KEY_DEEPLINK_SESSION_ID, sessionIdentifierForLogging)
        )
    }

    private var pendingIntent: Intent? = null
    private var readyForMessages: Boolean = false
    private var pluginIsActive = false

    //==========================================================================================
    // Plugin-Lifecycle Methods
    //==========================================================================================

    // Forwards VIEW intents to the frontend, or caches them until the plugin is active and ready
    public override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)

        // Both flags are needed: pluginIsActive follows resume and pause, while readyForMessages
        // is set only by notifyReadyForMessages.
        if (pluginIsActive && readyForMessages) {
            // Handled now, so a cached intent is not sent again on the next resume.
            this.pendingIntent = null
            val action = intent?.action
            val data = intent?.data

            sendDeepLinkingDebugLog(message = "handleOnNewIntent: action=$action, url=$data")

            if (action == Intent.ACTION_VIEW && data != null) {
                val ret = JSObject().put(KEY_URL, data.toString())

                notifyListeners(EVENT_URL_OPEN, ret)
                sendDeepLinkingDebugLog(message = "handleOnNewIntent: forwarded url to frontend: $data")
            } else {
                sendDeepLinkingDebugLog(message = "handleOnNewIntent: ignoring intent, action is not VIEW or url is null")
            }
        } else { // frontend not yet ready for app url events
            // Overwrites any earlier cached intent.
            this.pendingIntent = intent
            sendDeepLinkingDebugLog(message = "handleOnNewIntent: caching pending intent")
        }
    }

    override fun handleOnPause() {
        super.handleOnPause()
        pluginIsActive = false
    }

    // Hands a cached intent on once the frontend is ready
    override fun handleOnResume() {
        super.handleOnResume()
        pluginIsActive = true
        if (pendingIntent != null && readyForMessages) {
            sendDeepLinkingDebugLog(message = "handleOnResume: handling pending intent")
            // Re-enters handleOnNewIntent, which clears pendingIntent before forwarding, so the
            // cached intent is sent only once.
            handleOnNewIntent(pendingIntent)
        } else {
            sendDeepLinkingDebugLog(message = "handleOnResume: pendingIntent is null: ${pendingIntent==null}, readyForMessages: $readyForMessages")
        }
    }

    //==========================================================================================
    // Plugin Functions
    //==========================================================================================

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        readyForMessages = true

        sendDeepLinkingDebugLog(message = "notifyReadyForMessages: marked ready for messages")
        // Replays the cached intent; if paused it is simply cached again, and a null intent is
        // only logged as ignored.
        handleOnNewIntent(pendingIntent)

        call.resolve()
    }

    fun sendDeepLinkingDebugLog(message: String, level: LogLevel = LogLevel.LOG) {
        if (isDeepLinkLoggingEnabled) {
            Logger.debug("DEEPLINK_$sessionIdentifierForLogging: $message")
            (context.applicationContext as App).debugLogger.log("DEEPLINK_$sessionIdentifierForLogging: $message", level)
        }
    }

    @PluginMethod
    fun setDeepLinkLoggingStatus(call: PluginCall) {
        // Any value other than an explicit true, including a missing key, turns logging off.
        isDeepLinkLoggingEnabled = call.getBoolean(KEY_DEEPLINK_ENABLED) == true
        call.resolve()
    }
}
