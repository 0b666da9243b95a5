package app.podcast

import android.content.ComponentName
import android.content.Context
import app.future.isCompleted
import app.view.runOnMainThread
import c4.l0_2
import c4.n0_2
import com.google.common.util.concurrent.s_2
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import x5.a0_2
import x5.pf_2

class PodcastPlayer(private val context: Context): PlayerApi {

    /**
     * connect() must run before any other member, including the controller getter; otherwise
     * reading this lateinit property throws.
     */
    private lateinit var controllerFuture: s_2<a0_2>
    private var listener: n0_2.d_2? = null

    // Only available once the controller future has completed
    private val controller: a0_2?
        get() = if (controllerFuture.isCompleted()) controllerFuture.get() else null

    /**
     * Calling connect() again replaces the future, so the controller stays null until the new one
     * completes.
     */
    override fun connect() {
        val sessionToken = pf_2(
            context,
            ComponentName(context, PodcastService::class.java)
        )
        controllerFuture = a0_2.a_2(context, sessionToken).b()
    }

    override fun observeCurrentPosition(
        onCurrentPosition: (Long) -> Unit
    ) {
        // Before the controller is available this reports 0 rather than skipping the callback.
        context.runOnMainThread {
            onCurrentPosition.invoke(controller?.currentPosition ?: 0L)
        }
    }

    override fun seekTo(position: Long) {
        context.runOnMainThread {
            controller?.p0(position)
        }
    }

    /**
     * With no controller, isPlaying == true is false and the null-safe h() call does nothing.
     */
    override fun togglePlayback() {
        context.runOnMainThread {
            if (controller?.isPlaying == true) controller?.pause() else controller?.h()
        }
    }

    override fun release() {
        context.runOnMainThread {
            controller?.stop()
            controller?.r()
        }
    }

    override fun play(
        mediaItem: c4.a0_2,
        onIsPlayingChanged: (Boolean) -> Unit,
        onBufferingChanged: (Boolean) -> Unit,
        onPlaybackReady: (Long) -> Unit,
        onPlaybackFinished: () -> Unit,
        onPlayerClosed: () -> Unit,
        onError: (l0_2) -> Unit
    ) {
        context.runOnMainThread {
            // Whenever the controller is still null, the whole block is skipped, so play requests
            // made before the future completes are dropped.
            controller?.r()
            controller?.let { c ->
                listener?.let(c::f0)
                c.J(mediaItem)
                c.prepare()
                // The listener holds the controller so it can read duration when state 3 arrives.
                listener = PlayerListener(
                    onIsPlayingChanged,
                    onError,
                    onBufferingChanged,
                    onPlaybackReady,
                    c,
                    onPlayerClosed,
                    onPlaybackFinished
                ).also {
                    c.I(it)
                }
                c.h()
            }
        }
    }

    override fun onStop() {
        a0_2.b1(controllerFuture)
    }

    private class PlayerListener(
        val onIsPlayingChanged: (Boolean) -> Unit,
        val onError: (l0_2) -> Unit,
        val onBufferingChanged: (Boolean) -> Unit,
        val onPlaybackReady: (Long) -> Unit,
        val player: a0_2,
        val onPlayerClosed: () -> Unit,
        val onPlaybackFinished: () -> Unit
    ) : n0_2.d_2 {
        override fun I(error: l0_2) {
            onError.invoke(error)
        }

        override fun J(state: Int) {
            // State values other than 1 to 4 are ignored.
            when (state) {
                1 -> {
                    // Player was stopped
                    onPlayerClosed.invoke()
                }
                2 -> {
                    // Buffering
                    onBufferingChanged.invoke(true)
                }
                // This runs each time state 3 is reported, so onPlaybackReady can fire more than
                // once for one item, for example after buffering.
                3 -> {
                    // Ready to play
                    onBufferingChanged.invoke(false)

                    // Report the track length
                    onPlaybackReady.invoke(player.duration)
                }
                4 -> {
                    // Reached the end
                    onPlaybackFinished.invoke()
                }
            }
        }

        override fun y0(isPlaying: Boolean) {
            onIsPlayingChanged.invoke(isPlaying)
        }
    }
}
