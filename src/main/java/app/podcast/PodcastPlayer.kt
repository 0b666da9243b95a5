/*
 * Drives playback of one media item through a Media3 MediaController bound to PodcastService's
 * session. connect must run first: it starts building the controller asynchronously, and until
 * that future completes the controller getter yields null, so commands do nothing. Each command
 * makes its controller calls inside context.runOnMainThread. play swaps in a new PlayerListener
 * that turns player events into the caller's callbacks, and onStop releases the controller future.
 */
package app.podcast

import android.content.ComponentName
import android.content.Context
import app.future.isCompleted
import app.view.runOnMainThread
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

class PodcastPlayer(private val context: Context): PlayerApi {

    /**
     * Set only by connect; reading controller or calling onStop before connect throws for an
     * uninitialized lateinit property.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    /**
     * Kept so the next play call can remove it before adding its own.
     */
    private var listener: Player.Listener? = null

    // Only available once the controller future has completed
    private val controller: MediaController?
        get() = if (controllerFuture.isCompleted()) controllerFuture.get() else null

    override fun connect() {
        val sessionToken = SessionToken(
            context,
            ComponentName(context, PodcastService::class.java)
        )
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
    }

    override fun observeCurrentPosition(
        onCurrentPosition: (Long) -> Unit
    ) {
        context.runOnMainThread {
            // Reports 0 while the controller is not ready.
            onCurrentPosition.invoke(controller?.currentPosition ?: 0L)
        }
    }

    override fun seekTo(position: Long) {
        context.runOnMainThread {
            controller?.seekTo(position)
        }
    }

    /**
     * With no controller, isPlaying == true is false and the null-safe play() call does nothing.
     */
    override fun togglePlayback() {
        context.runOnMainThread {
            if (controller?.isPlaying == true) controller?.pause() else controller?.play()
        }
    }

    /**
     * Stops and empties the player but keeps the controller connected; only onStop releases it.
     */
    override fun release() {
        context.runOnMainThread {
            controller?.stop()
            controller?.clearMediaItems()
        }
    }

    override fun play(
        mediaItem: MediaItem,
        onIsPlayingChanged: (Boolean) -> Unit,
        onBufferingChanged: (Boolean) -> Unit,
        onPlaybackReady: (Long) -> Unit,
        onPlaybackFinished: () -> Unit,
        onPlayerClosed: () -> Unit,
        onError: (PlaybackException) -> Unit
    ) {
        context.runOnMainThread {
            controller?.clearMediaItems()
            controller?.let { c ->
                listener?.let(c::removeListener)
                c.setMediaItem(mediaItem)
                c.prepare()
                // The controller is passed in so the listener can read the duration once the item
                // is ready.
                listener = PlayerListener(
                    onIsPlayingChanged,
                    onError,
                    onBufferingChanged,
                    onPlaybackReady,
                    c,
                    onPlayerClosed,
                    onPlaybackFinished
                ).also {
                    c.addListener(it)
                }
                c.play()
            }
        }
    }

    override fun onStop() {
        // Releases the controller if it has connected, or cancels the pending build; connect must
        // run again before further use.
        MediaController.releaseFuture(controllerFuture)
    }

    /**
     * Maps Media3 player events to the callbacks given to play.
     */
    private class PlayerListener(
        val onIsPlayingChanged: (Boolean) -> Unit,
        val onError: (PlaybackException) -> Unit,
        val onBufferingChanged: (Boolean) -> Unit,
        val onPlaybackReady: (Long) -> Unit,
        val player: MediaController,
        val onPlayerClosed: () -> Unit,
        val onPlaybackFinished: () -> Unit
    ) : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            onError.invoke(error)
        }

        /**
         * The duration reported on READY is player.duration, which Media3 gives as C.TIME_UNSET
         * while the length is unknown.
         */
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // Idle is also reached through the stop() in release, so release triggers
                // onPlayerClosed while this listener is attached.
                Player.STATE_IDLE -> {
                    // Player was stopped
                    onPlayerClosed.invoke()
                }
                // Only BUFFERING and READY call onBufferingChanged, with true and false
                // respectively.
                Player.STATE_BUFFERING -> {
                    // Buffering
                    onBufferingChanged.invoke(true)
                }
                // This runs each time STATE_READY is reported, so onPlaybackReady can fire more than
                // once for one item, for example after buffering.
                Player.STATE_READY -> {
                    // Ready to play
                    onBufferingChanged.invoke(false)

                    // Report the track length
                    onPlaybackReady.invoke(player.duration)
                }
                Player.STATE_ENDED -> {
                    // Reached the end
                    onPlaybackFinished.invoke()
                }
            }
        }

        /**
         * Media3's isPlaying also turns false on buffering stalls and at the end, not only on
         * pause.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            onIsPlayingChanged.invoke(isPlaying)
        }
    }
}
