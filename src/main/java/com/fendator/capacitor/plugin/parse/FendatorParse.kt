/*
 * Exposes Parse push features to the JavaScript side as a Capacitor plugin and hands the work to a
 * ParsePushManager that gets this plugin as its PushForwarder. Push payloads come back through
 * forward and reach JS listeners as messagePushed events. Lifecycle callbacks pass pause, resume
 * and intent events to the manager. handleOnStart picks the notification permission requester that
 * registerForNotifications uses later, so that method depends on the start callback having run
 * first.
 */
package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import permission.ActivityNotificationPermissionRequester
import permission.NoOpNotificationPermissionRequester
import permission.NotificationPermissionRequester
import platform.PlatformVersion
import push.ChannelListResult.ChannelListError
import push.ChannelListResult.ChannelListSuccess
import push.ParsePushManager
import push.PushForwarder
import push.SubscribeResult.Failure as SubscribeFailure
import push.SubscribeResult.Success as SubscribeSuccess
import redirection.RedirectionHandlingPreferencesImpl
import redirection.RedirectionHandlingPreferences

@CapacitorPlugin(name = "FendatorParse")
class FendatorParse : Plugin(), PushForwarder {

    companion object {
        /**
         * The value is the event name that JS listeners subscribe to.
         */
        enum class PushEventType(val value: String) {
            MESSAGE_PUSHED(value = "messagePushed")
        }
    }

    private val presenter = ParsePushManager(this)
    private lateinit var notificationPermissionRequester: NotificationPermissionRequester
    /**
     * Created on first use from the plugin context, and read only by
     * revertToOldRedirectionHandling.
     */
    private val redirectionHandlingPreferences: RedirectionHandlingPreferences by lazy {
        RedirectionHandlingPreferencesImpl.create(context)
    }

    override fun forward(parseDataPayload: String) {
        // The payload string is parsed as a JSON object, so text that is not a JSON object makes
        // the JSObject constructor throw.
        notifyListeners(PushEventType.MESSAGE_PUSHED.value, JSObject(parseDataPayload))
    }

    @PluginMethod
    fun getBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun getPushStatus(call: PluginCall) {
        call.resolve()
    }

    override fun handleOnStart() {
        super.handleOnStart()
        // Set again on every start. Because the field is lateinit, reading it before the first
        // start throws.
        this.notificationPermissionRequester = if (PlatformVersion.supportsNotificationPermission()) {
            ActivityNotificationPermissionRequester(activity)
        } else {
            NoOpNotificationPermissionRequester()
        }
    }
    override fun handleOnPause() {
        super.handleOnPause()
        presenter.onPause()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        presenter.onResume()
    }

    fun handleNewIntent(intent: Intent) {
        presenter.handleIntent(intent)
    }

    @PluginMethod
    fun installationInfo(call: PluginCall) {
        call.resolve(presenter.getInstallationInfo())
    }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        // onStartup runs on every call, and nothing here guards against repeated calls.
        presenter.onStartup()
        call.resolve()
    }

    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        presenter.requestNotificationPermission(notificationPermissionRequester)
        call.resolve()
    }

    @PluginMethod
    fun revertToOldRedirectionHandling(call: PluginCall) {
        // getBoolean gives null when an option is missing, and that null is passed on unchanged.
        redirectionHandlingPreferences.setUseOldHandlingForPushNotifications(
            call.getBoolean("useOldHandlingForPushNotifications")
        )
        redirectionHandlingPreferences.setUseOldHandlingForLoginTab(
            call.getBoolean("useOldHandlingForLoginTab")
        )
        call.resolve()
    }

    @PluginMethod
    fun setBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        val channel = call.getString("channel")
        // Only a missing channel is rejected here, and an empty string still goes to the manager.
        if (channel == null) {
            call.reject("`channel` not provided")
            return
        }

        // The call settles in the callback, once the manager reports success or failure.
        presenter.subscribe(channel) { subscribeResult ->
            when (subscribeResult) {
                is SubscribeSuccess -> call.resolve()
                is SubscribeFailure -> call.reject(subscribeResult.message)
            }
        }
    }

    @PluginMethod
    fun subscribedChannels(call: PluginCall) {
        // Unlike subscribe, the channel list is fetched synchronously and the call settles at
        // once.
        when (val result = presenter.getSubscribedChannels()) {
            is ChannelListSuccess -> call.resolve(JSObject().put("channels", result.channels))
            is ChannelListError -> call.reject(result.errorMessage)
        }
    }

    @PluginMethod
    fun unsubscribe(call: PluginCall) {
        val channel = call.getString("channel")
        if (channel == null) {
            call.reject("`channel` not provided")
            return
        }

        presenter.unsubscribe(channel) { subscribeResult ->
            when (subscribeResult) {
                is SubscribeSuccess -> call.resolve()
                is SubscribeFailure -> call.reject(subscribeResult.message)
            }
        }
    }

}
