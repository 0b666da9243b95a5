// Stand-in for the Parse Android SDK's FCM module: a received message's data becomes the push
// RECEIVE broadcast for this package, and a new token is kept in the installation.
package com.parse.fcm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.Parse
import com.parse.ParseInstallation
import com.parse.ParsePushBroadcastReceiver
import org.json.JSONObject

open class ParseFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // The push payload travels as JSON text under "data"; a message without it carries its
        // fields directly.
        val payload = data["data"] ?: JSONObject(data).toString()
        val intent = Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
            .setPackage(packageName)
            .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, payload)
        data["channel"]?.let { intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, it) }
        sendBroadcast(intent)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (Parse.isInitialized()) {
            // The token stays on the device, while the Parse SDK also saves it to the Parse
            // server.
            ParseInstallation.getCurrentInstallation().saveString("deviceToken", token)
        }
    }
}
