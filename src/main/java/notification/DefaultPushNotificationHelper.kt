/*
 * Turns one push payload into a notification model or none. In update mode all pushes share id 1
 * and a shared text list that grows with each push until onPushDismissed clears it; otherwise ids
 * come from a counter stored in the given preferences. Each id also fixes the two pending intent
 * request codes.
 */
package notification

import android.content.SharedPreferences
import android.graphics.Color
import app.notification.PushLifecycle
import app.notification.PushNotificationViewModel
import debug.AppConfig
import org.json.JSONObject
import styles.NotificationStyles

/**
 * A push's "title" (else the app's name) and "alert" text. With AppConfig.updateNotifications every
 * push updates one notification that lists the texts since it was last dismissed; otherwise each
 * push gets a notification of its own, numbered through prefs.
 */
class DefaultPushNotificationHelper : PushNotificationHelper {

    override fun createPushNotification(
        pushData: JSONObject?,
        displayName: String,
        prefs: SharedPreferences
    ): PushNotificationViewModel? {
        // No notification when the payload is missing, or when the app is visible and AppConfig
        // does not allow showing notifications then.
        if (pushData == null || (PushLifecycle.isVisible && !AppConfig.showNotificationsWhileVisible)) return null
        // A push without "alert" gets an empty text.
        val text = pushData.optString("alert")
        val id = if (AppConfig.updateNotifications) UPDATED_ID else nextId(prefs)
        val texts = if (AppConfig.updateNotifications) {
            // The copy taken under the lock gives the style a snapshot that later pushes do not
            // change.
            synchronized(updatedTexts) { updatedTexts.apply { add(text) }.toList() }
        } else {
            listOf(text)
        }
        // AppConfig.backgroundColor must be a string Color.parseColor accepts, or this throws;
        // doubling the id keeps each notification's request codes unique, e.g. id 1 gives 2 and 3,
        // id 2 gives 4 and 5.
        return PushNotificationViewModel(
            id = id,
            contentTitle = pushData.optString("title", displayName),
            contentText = text,
            backgroundColor = Color.parseColor(AppConfig.backgroundColor),
            style = NotificationStyles.Style(texts),
            contentIntentRequestCode = id * 2,
            deleteIntentRequestCode = id * 2 + 1,
            defaultChannelId = CHANNEL_ID,
            defaultChannelDescription = displayName,
        )
    }

    override fun onPushDismissed() {
        synchronized(updatedTexts) { updatedTexts.clear() }
    }

    private fun nextId(prefs: SharedPreferences): Int {
        // Starting from UPDATED_ID makes the first counted id 2, so numbered notifications never
        // reuse the updated notification's id.
        val id = prefs.getInt(KEY_LAST_ID, UPDATED_ID) + 1
        prefs.edit().putInt(KEY_LAST_ID, id).apply()
        return id
    }

    private companion object {
        const val CHANNEL_ID = "push"
        const val UPDATED_ID = 1
        const val KEY_LAST_ID = "lastNotificationId"
        /** Texts of the updated notification; helpers live one broadcast, so this outlives them. */
        val updatedTexts = mutableListOf<String>()
    }
}
