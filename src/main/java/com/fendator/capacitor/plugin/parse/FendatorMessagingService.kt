/*
 * Handles FCM messages and new tokens through the Parse messaging service, holding each message
 * back until Parse initialization has finished.
 */
package com.fendator.capacitor.plugin.parse

import com.getcapacitor.Logger
import com.google.firebase.messaging.RemoteMessage
import com.parse.fcm.ParseFirebaseMessagingService
import initialization.ParseInitialization

class FendatorMessagingService : ParseFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (ParseInitialization.isInitialized()) {
            super.onMessageReceived(remoteMessage)
        } else {
            Logger.info("com.parse.push onMessageReceived -- Wait for initialization.")
            // The parent handler runs later, from the callback registered here, once
            // initialization completes.
            ParseInitialization.whenInitialized {
                super.onMessageReceived(remoteMessage)
            }
        }
    }

    override fun onNewToken(token: String) {
        Logger.info("com.parse.push New token received: $token")
        super.onNewToken(token)
    }

}
