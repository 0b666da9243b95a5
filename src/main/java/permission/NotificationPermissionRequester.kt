/*
 * Two implementations of one interface: one checks and asks for the runtime permission through an
 * activity, the other reports it granted and asks for nothing.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

interface NotificationPermissionRequester : PermissionRequester

/**
 * Asks for POST_NOTIFICATIONS through the activity; the answer is not awaited.
 */
class ActivityNotificationPermissionRequester(private val activity: Activity) : NotificationPermissionRequester {
    /**
     * Reflects only the current grant, so a denial and a never-asked state look the same here.
     */
    override fun hasPermission() =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns at once; the answer comes back to the activity's onRequestPermissionsResult tagged
     * with REQUEST_CODE.
     */
    override fun request() =
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)

    private companion object {
        const val REQUEST_CODE = 1001
    }
}

/**
 * For versions without a runtime notification permission: notifications are always allowed.
 */
class NoOpNotificationPermissionRequester : NotificationPermissionRequester {
    override fun hasPermission() = true

    override fun request() {}
}
