// Stand-in for the Intune MAM SDK's notification wrapper, under the shrunk name the callers use:
// hands on to NotificationManager.notify.
package com.microsoft.intune.mam.client.app

import android.app.Notification
import android.app.NotificationManager

object w0_2 {
    fun a(notificationManager: NotificationManager, id: Int, notification: Notification) =
        notificationManager.notify(id, notification)
}
