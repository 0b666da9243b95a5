// Stand-in for the Intune MAM SDK's notification registry: keeps receivers per type. Nothing sends
// MAM notifications here.
package com.microsoft.intune.mam.client.notification

import com.microsoft.intune.mam.policy.notification.MAMNotification
import com.microsoft.intune.mam.policy.notification.MAMNotificationType

fun interface MAMNotificationReceiver {
    fun onReceive(notification: MAMNotification): Boolean
}

class MAMNotificationReceiverRegistry {
    private val receivers = mutableMapOf<MAMNotificationType, MutableList<MAMNotificationReceiver>>()

    @Synchronized
    fun registerReceiver(receiver: MAMNotificationReceiver, type: MAMNotificationType) {
        // Receivers are only stored and never called; the MAM SDK delivers notifications to
        // registered receivers.
        receivers.getOrPut(type) { mutableListOf() }.add(receiver)
    }
}
