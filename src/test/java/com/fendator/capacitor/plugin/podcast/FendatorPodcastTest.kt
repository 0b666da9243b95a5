/*
 * Plays a silent MP3 from a local MockWebServer through the FendatorPodcast plugin in a
 * Robolectric activity. The tests check the reported status, listener events, analytics events and
 * the mini player view. Playback runs on other threads and answers come back later, so every call
 * goes through testing.send and then a polling await that advances the main looper. setUp starts
 * the server before it sets up the activity. tearDown destroys the activity, stops the server and
 * restores the default time zone saved in zone.
 */
package com.fendator.capacitor.plugin.podcast

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.listen
import testing.send
import java.net.InetAddress
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FendatorPodcastTest {
    private val server = MockWebServer()
    /**
     * Only built here; setUp creates the activity after the server is listening.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    // A zone whose offset is not whole hours, set before the player starts.
    private val zone = TimeZone.getDefault().also { TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")) }
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        // About 10 s of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each).
        val mp3 = Buffer().apply { repeat(383) { write(byteArrayOf(-1, -5, -112, 0)); write(ByteArray(413)) } }
        // Each response gets a clone because sending an okio Buffer drains it. Any other path gets
        // a 404, which the bad-URL test relies on.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/show.mp3") MockResponse().setBody(mp3.clone()).setHeader("Content-Type", "audio/mpeg")
                else MockResponse().setResponseCode(404)
        }
        // Port 0 picks a free port; server.url later builds URLs with that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        bridge = activity.setup().get().bridge
        // Runs work posted during startup before a test begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        // Closing the app unbinds the service, which releases its media session.
        activity.pause().stop().destroy()
        // Lets the destroy callbacks finish before the server and time zone are torn down.
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
        // Puts back the default zone that the zone field saved before it switched to Kolkata.
        TimeZone.setDefault(zone)
    }

    /** Lets the clock run (Media3's threads wait on it) until done holds. */
    private fun await(done: () -> Boolean) {
        // The deadline is 10 s of wall time. Each pass sleeps 2 ms of real time and advances the
        // looper by 10 ms of virtual time.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * send returns a recorder whose answers list fills when the plugin resolves or rejects. The
     * helper waits for the first answer and returns it, with success, data and error.
     */
    private fun call(method: String, options: JSObject = JSObject()) =
        bridge.send("FendatorPodcast", method, options).answers.also { await { it.isNotEmpty() } }.first()

    /**
     * Every poll is a fresh getStatus call, so await on it sees the current state.
     */
    private fun status() = call("getStatus").data

    /**
     * The ".mp3" title lets the mini player test check that the extension is dropped. The subtitle
     * comes back as the analytics contentId.
     */
    private fun play(path: String) = call(
        "play",
        JSObject().put("url", server.url(path).toString()).put("title", "Show.mp3").put("subtitle", "ep-1"),
    )

    @Test
    fun playbackIsReportedAndControlledFromThePage() {
        // The listeners are registered before play so that no early event is missed.
        val updates = bridge.listen("FendatorPodcast", "podcastPlaybackUpdated")
        val started = bridge.listen("FendatorPodcast", "podcastPlaybackStarted")
        val paused = bridge.listen("FendatorPodcast", "podcastPlaybackPaused")
        val analytics = bridge.listen("FendatorAnalytics", "analyticsTrackSimpleEvent")

        assertTrue(play("/show.mp3").success)
        // A position above 0 shows that audio actually advanced, not only that a start event came.
        await { started.isNotEmpty() && status().getLong("position") > 0 }
        val playing = status()
        assertEquals(server.url("/show.mp3").toString(), playing.getString("source"))
        assertEquals("playing", playing.getString("state"))
        // 383 frames × 417 bytes = 159,711 bytes. At 128 kbit/s (16,000 bytes/s) that is about
        // 9.98 s, which the 9–11 s range accepts.
        assertTrue(playing.getLong("duration") in 9_000..11_000)

        call("pause")
        await { paused.isNotEmpty() }
        assertEquals("paused", status().getString("state"))

        call("setPosition", JSObject().put("position", 5000))
        await { status().getLong("position") == 5000L }
        // updatePosition moves by delta, kept within the podcast's length.
        call("updatePosition", JSObject().put("delta", -10_000))
        // 5000 − 10000 = −5000, which is reported as 0.
        await { status().getLong("position") == 0L }

        call("stop")
        await { status().getString("state") == "stopped" }
        // The last update event must already say stopped.
        assertEquals("stopped", updates.last().getString("state"))
        // Analytics events can come after the state changes, so the test waits for the stop
        // message.
        await { analytics.any { it.getString("message") == "stop" } }
        assertTrue(analytics.map { it.getString("message") }.containsAll(listOf("play", "pause")))
        // The first analytics event carries the subtitle "ep-1" as its contentId.
        assertEquals("ep-1", analytics.first().getString("contentId"))
    }

    @Test
    fun playRejectsWithThePlayersErrorForABadUrl() {
        // The dispatcher answers this path with a 404. The plugin then rejects with the player's
        // non-empty error message.
        val answer = play("/missing.mp3")
        assertFalse(answer.success)
        assertTrue(answer.error.getString("message")!!.isNotEmpty())
    }

    @Test
    fun miniPlayerShowsTheTitleTogglesAndCloses() {
        play("/show.mp3")
        // The mini player is added next to the web view in the web view's parent. single() fails
        // if there is none or more than one.
        val container = bridge.webView.parent as ViewGroup
        val player = (0 until container.childCount).map(container::getChildAt).filterIsInstance<MiniPlayerView>().single()
        // The title is shown without its audio extension.
        assertTrue(player.views().any { it is TextView && it.text.toString() == "Show" })
        await { status().getString("state") == "playing" }
        // Elapsed and remaining times are durations, whatever the time zone.
        await { player.views().any { it is TextView && it.text.matches(Regex("\\d\\d:\\d\\d")) } }
        // Under Kolkata's +5:30 offset, formatting the time as a local clock time would move the
        // minutes. "00:0" shows that elapsed time is formatted as a duration.
        assertTrue(player.views().any { it is TextView && it.text.startsWith("00:0") })
        // While the position is under a minute, the progress bar's description starts with "0
        // minutes ".
        assertTrue(player.views().any { it is ProgressBar && it.contentDescription?.startsWith("0 minutes ") == true })

        // In tree order the close button comes first and play/pause second, so the pair is swapped
        // here.
        val (playPause, close) = player.views().filterIsInstance<ImageButton>().let { it[1] to it[0] }
        playPause.performClick()
        await { status().getString("state") == "paused" }
        // When paused, the toggle is described as the action it offers.
        assertEquals("Play", playPause.contentDescription)
        playPause.performClick()
        await { status().getString("state") == "playing" }

        // Closing removes the view from its parent and stops playback.
        close.performClick()
        await { player.parent == null }
        assertEquals("stopped", status().getString("state"))
    }

    /**
     * Flattens the tree in pre-order, with the view itself first.
     */
    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
}
