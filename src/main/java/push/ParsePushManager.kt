/*
 * Bridges Parse push services to the app. It subscribes and unsubscribes channels, reads the
 * current installation's id and channel list, and forwards notification data. Incoming intents are
 * held in pendingIntent until the host has called both onStartup and onResume. They are then
 * handed to handleIntent, which forwards the push payload to the ParseNotificationDataForwarder.
 * onPause clears the resumed flag so later intents are buffered again. Subscription results come
 * back asynchronously through SaveCallback and are turned into SubscribeResult values for the
 * caller's callback.
 */
package push

import android.content.Intent
import app.notification.PushLifecycle
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.ParsePushBroadcastReceiver
import com.parse.SaveCallback
import permission.PermissionRequester

class ParsePushManager(private val parseNotificationDataForwarder: ParseNotificationDataForwarder)
{
    /**
     * Holds at most one intent; a newer intent that arrives before delivery replaces the older
     * one.
     */
    private var pendingIntent: Intent? = null
    private var resumed = false
    private var started = false

    /**
     * A non-null exception means failure; its localized message, possibly null, goes into Failure.
     */
    private fun onSubscribeResult(channel: String, onResponse: (SubscribeResult) -> Unit, e: ParseException?)
    {
        if (e != null)
        {
            Logger.error("com.parse.push failed to subscribe to: $channel: ${e.message}")
            onResponse(SubscribeResult.Failure(e.localizedMessage))
        }
        else
        {
            Logger.debug("com.parse.push successfully subscribed to: $channel")
            onResponse(SubscribeResult.Success)
        }
    }

    private fun onUnsubscribeResult(channel: String, onResponse: (SubscribeResult) -> Unit, e: ParseException?)
    {
        if (e != null)
        {
            Logger.error("com.parse.push failed to unsubscribe to: $channel: ${e.message}")
            onResponse(SubscribeResult.Failure(e.localizedMessage))
        }
        else
        {
            Logger.debug("com.parse.push successfully unsubscribed to: $channel")
            onResponse(SubscribeResult.Success)
        }
    }

    fun getInstallationInfo(): JSObject
    {
        return JSObject()
            .put("id", ParseInstallation.getCurrentInstallation().installationId)
    }

    fun getSubscribedChannels(): ChannelListResult
    {
        // A missing "channels" value gives an error result instead of an empty list.
        val channels = ParseInstallation.getCurrentInstallation().getList<String>("channels")
            ?: return ChannelListResult.ChannelListError(
                "Listing Parse channels failed." +
                " SubscribedChannels list is null.")
        val js = JSArray()
        channels.forEach { js.put(it) }
        return ChannelListResult.ChannelListSuccess(js)
    }

    /**
     * Entry point when a data message notification is received.
     *
     * @param intent Event's intent holding message data.
     */
    fun handleIntent(intent: Intent?)
    {
        // Delivery needs both flags. Until then, the intent, even a null one, is stored for
        // onStartup or onResume to replay.
        if (!resumed || !started)
        {
            pendingIntent = intent
            return
        }

        intent?.apply {
            extras?.apply {
                if (containsKey(ParsePushBroadcastReceiver.KEY_PUSH_DATA))
                {
                    // A key that is present but holds a null value is forwarded as an empty
                    // string.
                    val data = getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA) ?: ""
                    parseNotificationDataForwarder.forward(data)
                    // The pending intent is cleared only after data was forwarded. An intent
                    // without the push data key stays pending.
                    pendingIntent = null
                }
            }
        }
    }

    /**
     * Pop any pending events which need to be fired.
     */
    fun onStartup()
    {
        // Must be set before replaying, otherwise handleIntent would just store the intent again.
        started = true
        handleIntent(pendingIntent)
    }

    fun onPause()
    {
        Logger.debug("com.parse.push onPause")
        PushLifecycle.onPause()
        resumed = false
    }

    fun onResume()
    {
        Logger.debug("com.parse.push onResume")
        PushLifecycle.onResume()
        resumed = true
        // Replays only when startup has already happened; otherwise onStartup does the replay.
        pendingIntent?.let {
            if (started) handleIntent(pendingIntent)
        }
    }

    fun requestNotificationPermission(permissionRequester: PermissionRequester)
    {
        // Requests only when the permission is missing, so repeated calls do nothing once it is
        // granted.
        if (!permissionRequester.hasPermission())
        {
            permissionRequester.request()
        }
    }

    fun subscribe(channel: String, onResponse: (SubscribeResult) -> Unit)
    {
        // The callback runs later; onResponse is called from it, not before subscribe returns.
        ParsePush.subscribeInBackground(channel, SaveCallback { e ->
            onSubscribeResult(channel, onResponse, e)
        })
    }

    fun unsubscribe(channel: String, onResponse: (SubscribeResult) -> Unit)
    {
        ParsePush.unsubscribeInBackground(channel, SaveCallback { e ->
            onUnsubscribeResult(channel, onResponse, e)
        })
    }
}
