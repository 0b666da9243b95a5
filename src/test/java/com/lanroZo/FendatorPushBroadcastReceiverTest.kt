/*
 * Feeds Parse push intents straight into FendatorPushBroadcastReceiver and reads what the shadow
 * NotificationManager has posted. PushLifecycle.onPause and onResume set whether the app counts as
 * visible, and pushes are posted only while it is not. The tests check title and text, the
 * channel, and open and delete PendingIntents carrying the raw JSON. They also check the app-label
 * title and that bad JSON is dropped.
 */
package com.lanroZo

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.notification.PushLifecycle
import com.fendator.capacitor.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorPushBroadcastReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read sees the notifications posted so far.
     */
    private val notifications get() =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Calls onReceive directly with the JSON in the com.parse.Data extra.
     */
    private fun receive(data: String) = FendatorPushBroadcastReceiver().onReceive(
        context, Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data)
    )

    @Test
    fun eachPushIsPostedWithItsDataInOpenAndDeleteIntents() {
        // The app must count as paused for pushes to be posted.
        PushLifecycle.onPause()
        receive("""{"title":"T","alert":"first"}""")
        receive("""{"alert":"second"}""")
        // Sorted by text so "first" comes before "second" whatever order they were posted in.
        val (first, second) = notifications.sortedBy { it.extras.getString(NotificationCompat.EXTRA_TEXT) }
        assertEquals("T", first.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("first", first.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("push", first.channelId)
        val open = shadowOf(first.contentIntent)
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)
        assertEquals("""{"title":"T","alert":"first"}""", open.savedIntent.getStringExtra("com.parse.Data"))
        val delete = shadowOf(first.deleteIntent).savedIntent
        assertEquals("com.parse.push.intent.DELETE", delete.action)
        assertEquals("""{"title":"T","alert":"first"}""", delete.getStringExtra("com.parse.Data"))
        // no title: the app's name
        assertEquals(context.packageManager.getApplicationLabel(context.applicationInfo), second.extras.getString(NotificationCompat.EXTRA_TITLE))
        // PendingIntents with the same request code and equal intents (extras are not compared)
        // are one; distinct codes keep each push's data.
        assertNotEquals(open.requestCode, shadowOf(second.contentIntent).requestCode)
    }

    @Test
    fun badJsonOrAVisibleAppPostsNothing() {
        PushLifecycle.onPause()
        // Bad JSON posts nothing. After onResume, valid JSON posts nothing either.
        receive("{not json")
        PushLifecycle.onResume()
        receive("""{"alert":"while visible"}""")
        assertTrue(notifications.isEmpty())
    }
}
