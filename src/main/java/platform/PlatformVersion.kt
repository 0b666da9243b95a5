/*
 * Names the SDK check behind the notification permission decision.
 */
package platform

import android.os.Build

object PlatformVersion {
    /** POST_NOTIFICATIONS is a runtime permission from Android 13 (API 33). */
    fun supportsNotificationPermission() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
