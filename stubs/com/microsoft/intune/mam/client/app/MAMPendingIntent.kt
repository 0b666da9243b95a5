// Stand-in for the Intune MAM SDK's PendingIntent wrapper: hands on to android.app.PendingIntent.
package com.microsoft.intune.mam.client.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object MAMPendingIntent {
    @JvmStatic
    fun getActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, flags)

    @JvmStatic
    fun getBroadcast(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, flags)
}
