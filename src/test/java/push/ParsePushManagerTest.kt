/*
 * Checks that ParsePushManager holds Parse push intents until the app has both started and
 * resumed, and then forwards only the latest payload, read from the com.parse.Data extra. The
 * forwarder fake records every payload it is given, in order.
 */
package push

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsePushManagerTest {
    private val forwarded = mutableListOf<String>()
    private val manager = ParsePushManager(object : ParseNotificationDataForwarder {
        override fun forward(parseDataPayload: String) { forwarded += parseDataPayload }
    })

    private fun push(data: String) = Intent().putExtra("com.parse.Data", data)

    @Test
    fun intentsWaitForStartupAndResumeAndOnlyTheLatestIsKept() {
        manager.handleIntent(push("old"))
        manager.handleIntent(push("new"))
        manager.onStartup()
        // onStartup alone is not enough: nothing goes out before onResume.
        assertEquals(emptyList<String>(), forwarded)
        manager.onResume()
        assertEquals(listOf("new"), forwarded)
        manager.onPause()
        manager.handleIntent(push("paused"))
        manager.handleIntent(null)
        // After a payload arrives while paused and is followed by a null intent, the next resume
        // forwards nothing new.
        manager.onResume()
        assertEquals(listOf("new"), forwarded)
    }
}
