/*
 * Immutable bundle of the text, color, style, request codes and default channel values that one
 * push notification needs.
 */
package app.notification

import android.app.Notification
import styles.NotificationStyles

/**
 * Callers must supply every field except autoCancel and defaultOptions, which default to true and
 * Notification.DEFAULT_ALL (default sound, vibration and lights).
 */
data class PushNotificationViewModel(
    val id: Int,
    val contentTitle: String,
    val contentText: String,

    val backgroundColor: Int,
    val style: NotificationStyles.Style,
    val contentIntentRequestCode: Int,
    val deleteIntentRequestCode: Int,
    val defaultChannelId: String,
    val defaultChannelDescription: String,
    val autoCancel: Boolean = true,
    val defaultOptions: Int = Notification.DEFAULT_ALL
)
