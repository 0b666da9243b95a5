// Stand-in for the Parse Android SDK's push receiver: dispatches the push RECEIVE, DELETE and OPEN
// broadcasts; a received push is shown as the notification that getNotification builds.
package com.parse

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import org.json.JSONException
import org.json.JSONObject

open class ParsePushBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_PUSH_RECEIVE -> onPushReceive(context, intent)
            ACTION_PUSH_DELETE -> onPushDismiss(context, intent)
            ACTION_PUSH_OPEN -> onPushOpen(context, intent)
        }
    }

    protected open fun onPushReceive(context: Context, intent: Intent) {
        val builder = getNotification(context, intent) ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(System.currentTimeMillis().toInt(), builder.build())
    }

    protected open fun onPushDismiss(context: Context, intent: Intent) {}

    /** Opens the app's launch activity with the push's extras. */
    protected open fun onPushOpen(context: Context, intent: Intent) {
        // Unlike the Parse SDK, a "uri" in the push data is not opened and no app open is tracked.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.extras?.let { launch.putExtras(it) }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(launch)
    }

    protected open fun getNotification(context: Context, intent: Intent): NotificationCompat.Builder? {
        val data = getPushData(intent) ?: return null
        val channel = android.app.NotificationChannel(
            CHANNEL_ID, ManifestInfo.getDisplayName(context), NotificationManager.IMPORTANCE_DEFAULT
        )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // No content or delete intent is set, so tapping or dismissing the notification sends no
        // OPEN or DELETE broadcast, while the Parse SDK attaches both.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(data.optString("title", ManifestInfo.getDisplayName(context)))
            .setContentText(data.optString("alert"))
            .setSmallIcon(getSmallIconId(context, intent))
            .setLargeIcon(getLargeIcon(context, intent))
            .setAutoCancel(true)
    }

    protected open fun getPushData(intent: Intent): JSONObject? = try {
        intent.getStringExtra(KEY_PUSH_DATA)?.let { JSONObject(it) }
    } catch (e: JSONException) {
        null
    }

    protected open fun getSmallIconId(context: Context, intent: Intent): Int = context.applicationInfo.icon

    protected open fun getLargeIcon(context: Context, intent: Intent): Bitmap? = null

    companion object {
        const val ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE"
        const val ACTION_PUSH_DELETE = "com.parse.push.intent.DELETE"
        const val ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN"
        const val KEY_PUSH_DATA = "com.parse.Data"
        const val KEY_PUSH_CHANNEL = "com.parse.Channel"
        private const val CHANNEL_ID = "com.parse.push"
    }
}
