/*
 * Builds the notification model for a push, and offers onPushDismissed as the hook for any state
 * kept between pushes.
 */
package notification

import android.content.SharedPreferences
import app.notification.PushNotificationViewModel
import org.json.JSONObject

interface PushNotificationHelper {
    /** The notification to show for a push's data, or null when none is to be shown. */
    fun createPushNotification(pushData: JSONObject?, displayName: String, prefs: SharedPreferences): PushNotificationViewModel?

    fun onPushDismissed()
}
