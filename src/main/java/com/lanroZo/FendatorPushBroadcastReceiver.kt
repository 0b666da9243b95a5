/*
 * Builds and posts Parse push notifications itself rather than handing a builder back to the base
 * receiver. getPushData parses the intent's JSON payload, and a helper turns it, together with the
 * "parse" shared preferences, into notification data. getNotification wraps open and delete
 * intents as pending intents, creates the channel and calls notify directly. Dismissals run the
 * base handling and then reach the same helper.
 */
package com.lanroZo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.getcapacitor.Logger
import com.microsoft.intune.mam.client.app.MAMPendingIntent
import com.parse.ManifestInfo
import com.parse.ParsePushBroadcastReceiver
import com.fendator.capacitor.MainActivity
import notification.DefaultPushNotificationHelper
import notification.PushNotificationHelper
import org.json.JSONException
import org.json.JSONObject

class FendatorPushBroadcastReceiver: ParsePushBroadcastReceiver() {
    
    /**
     * One helper per receiver instance, used both to build notifications and to learn of
     * dismissals.
     */
    private val notificationHelper: PushNotificationHelper = DefaultPushNotificationHelper()

    override fun getNotification(context: Context, intent: Intent): NotificationCompat.Builder? {
        val prefs = context.getSharedPreferences("parse",Context.MODE_PRIVATE)
        // If the helper returns no data, no notification is posted.
        val pushData = notificationHelper.createPushNotification(
            getPushData(intent),
            ManifestInfo.getDisplayName(context),
            prefs
        ) ?: return null

        val pushOpenIntent = Intent(context, MainActivity::class.java)
        pushOpenIntent.setPackage(context.packageName)
        // NEW_TASK is required when starting an activity from a receiver context; CLEAR_TASK
        // replaces any existing task of the app.
        pushOpenIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pushDeleteIntent = Intent(ACTION_PUSH_DELETE)
        pushDeleteIntent.setPackage(context.packageName)

        // Both intents carry the full push extras, so the opened activity and the dismissal
        // broadcast see the same payload.
        val extras = intent.extras
        if (extras != null) {
            pushOpenIntent.putExtras(extras)
            pushDeleteIntent.putExtras(extras)
        }

        // Request codes come from pushData; two notifications sharing a code would share one
        // pending intent, and FLAG_UPDATE_CURRENT would overwrite the earlier one's extras.
        val pOpenIntent = MAMPendingIntent.getActivity(
            context,
            pushData.contentIntentRequestCode,
            pushOpenIntent,
            DEFAULT_FLAGS
        )
        val pDeleteIntent = MAMPendingIntent.getBroadcast(
            context,
            pushData.deleteIntentRequestCode,
            pushDeleteIntent,
            DEFAULT_FLAGS
        )

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not duplicate it. The description is
        // passed as the channel's visible name.
        val channel = NotificationChannel(
            pushData.defaultChannelId,
            pushData.defaultChannelDescription,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        nm.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(context, pushData.defaultChannelId)
            .setContentTitle(pushData.contentTitle)
            .setContentText(pushData.contentText)
            .setColor(pushData.backgroundColor)
            .setStyle(pushData.style)
            .setSmallIcon(getSmallIconId(context, intent))
            .setLargeIcon(getLargeIcon(context, intent))
            .setContentIntent(pOpenIntent)
            .setDeleteIntent(pDeleteIntent)
            .setAutoCancel(pushData.autoCancel)
            .setDefaults(pushData.defaultOptions)
            .build()
        
        try {
            nm.notify(pushData.id, notification)
        } catch (e: SecurityException) {
            // retry without vibration
            notification.defaults = Notification.DEFAULT_SOUND or
                    Notification.DEFAULT_LIGHTS
            nm.notify(pushData.id, notification)
        }
        // Returns null because the notification has already been posted here, so the base class
        // gets no builder.
        return null
    }

    override fun getPushData(intent: Intent): JSONObject? {
        // A missing extra yields null, and malformed JSON is logged and also yields null.
        val pushData = intent.getStringExtra(KEY_PUSH_DATA) ?: return null
        return try {
            JSONObject(pushData)
        } catch (e: JSONException) {
            Logger.error(
                "com.parse.ParsePushReceiver: Unexpected JSONException when receiving push data: " +
                        e.localizedMessage
            )
            null
        }
    }

    override fun onPushDismiss(context: Context, intent: Intent) {
        super.onPushDismiss(context, intent)
        notificationHelper.onPushDismissed()
    }

    private companion object{
        /**
         * UPDATE_CURRENT refreshes the extras of a matching pending intent, and IMMUTABLE stops
         * other apps from changing it.
         */
        private const val DEFAULT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
