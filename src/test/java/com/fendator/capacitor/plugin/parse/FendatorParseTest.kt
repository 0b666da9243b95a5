/*
 * Tests the Parse plugin and its messaging service on a Robolectric MainActivity, which each test
 * starts through start, optionally with a launch intent. Channel calls are checked in sequence on
 * one installation. Push data in the launch intent must wait for notifyReadyForMessages. The
 * notification permission is requested only when it is missing, and the redirection flag is read
 * back through its preferences. The last test builds only the service, so messages received before
 * the main looper idles must be held.
 */
package com.fendator.capacitor.plugin.parse

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.fendator.capacitor.MainActivity
import com.getcapacitor.JSObject
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParsePushBroadcastReceiver
import initialization.ParseInitialization
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import redirection.RedirectionHandlingPreferencesImpl
import testing.call
import testing.listen

@RunWith(RobolectricTestRunner::class)
class FendatorParseTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    /**
     * The activity is built here rather than in a field so a test can supply its launch intent;
     * every test calls this first.
     */
    private fun start(intent: Intent? = null) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun call(method: String, options: JSObject = JSObject()) = activity.bridge.call("FendatorParse", method, options)

    private fun channel(name: String) = JSObject().put("channel", name)

    private fun channels() = call("subscribedChannels").data.getJSONArray("channels").let { a -> List(a.length()) { a.getString(it) } }

    @Test
    fun subscribeUnsubscribeAndListChannelsInTurn() {
        start()
        // Before any subscribe, listing channels fails with a message about a null value.
        assertTrue(call("subscribedChannels").error.getString("message")!!.contains("is null"))
        assertEquals("`channel` not provided", call("subscribe").error.getString("message"))
        assertTrue(call("subscribe", channel("news")).success)
        assertTrue(call("subscribe", channel("sport")).success)
        // Channels are listed in the order they were subscribed.
        assertEquals(listOf("news", "sport"), channels())
        assertTrue(call("unsubscribe", channel("news")).success)
        assertEquals(listOf("sport"), channels())
        assertEquals("`channel` not provided", call("unsubscribe").error.getString("message"))
    }

    @Test
    fun installationInfoGivesAStableId() {
        start()
        val id = call("installationInfo").data.getString("id")
        assertTrue(id!!.isNotEmpty())
        assertEquals(id, call("installationInfo").data.getString("id"))
    }

    @Test
    fun pushIntentReachesThePageOnlyOnceItIsReady() {
        // com.parse.Data holds the push JSON, and its alert is what the page must receive.
        start(Intent(app, MainActivity::class.java).putExtra("com.parse.Data", """{"alert":"hi"}"""))
        val pushed = activity.bridge.listen("FendatorParse", "messagePushed")
        // No event yet, because the page has not signalled that it is ready.
        assertTrue(pushed.isEmpty())
        call("notifyReadyForMessages")
        // The held push is delivered by the ready call itself, so no waitFor is needed.
        assertEquals(listOf("hi"), pushed.map { it.getString("alert") })
    }

    @Test
    fun registerForNotificationsAsksOnlyWithoutThePermission() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        call("registerForNotifications")
        // With the permission granted nothing is requested; after denying it, the same call must
        // ask for exactly POST_NOTIFICATIONS.
        assertNull(shadowOf(activity).lastRequestedPermission)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        call("registerForNotifications")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun revertToOldRedirectionHandlingIsStoredAndClearedByAMissingValue() {
        start()
        val prefs = RedirectionHandlingPreferencesImpl.create(activity)
        // true for useOldHandlingForLoginTab turns redirection handling off, and a call without
        // the option turns it back on.
        call("revertToOldRedirectionHandling", JSObject().put("useOldHandlingForLoginTab", true))
        assertFalse(prefs.isRedirectionHandlingEnabled())
        call("revertToOldRedirectionHandling")
        assertTrue(prefs.isRedirectionHandlingEnabled())
    }

    @Test
    fun messagingServiceHoldsAMessageUntilParseIsInitialized() {
        // App posts the Parse start to the main looper, which has not run yet (create() would run it).
        assertFalse(ParseInitialization.isInitialized())
        val service = Robolectric.buildService(FendatorMessagingService::class.java).get()
        // The message data is a JSON string under data, the same text that is later forwarded as
        // com.parse.Data.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("data", """{"alert":"x"}""") }))
        val sent = { shadowOf(app).broadcastIntents.filter { it.action == ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE } }
        assertTrue(sent().isEmpty())
        // Idling runs the posted initialisation, after which the held message must be broadcast
        // exactly once as a push-receive intent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("""{"alert":"x"}"""), sent().map { it.getStringExtra("com.parse.Data") })
    }
}
