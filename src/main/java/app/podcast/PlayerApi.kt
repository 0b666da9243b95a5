/*
 * Declares the podcast player controls: connect, play one media item with callbacks for playing,
 * buffering, readiness, finish, close and errors, then seek, toggle, observe position, stop and
 * release.
 */
package app.podcast

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException

/**
 * The podcast player as the plugin and the view model drive it; PodcastPlayer implements it over a
 * media controller of PodcastService.
 */
interface PlayerApi {
    fun connect()

    fun observeCurrentPosition(onCurrentPosition: (Long) -> Unit)

    fun seekTo(position: Long)

    fun togglePlayback()

    fun release()

    fun play(
        mediaItem: MediaItem,
        onIsPlayingChanged: (Boolean) -> Unit,
        onBufferingChanged: (Boolean) -> Unit,
        onPlaybackReady: (Long) -> Unit,
        onPlaybackFinished: () -> Unit,
        onPlayerClosed: () -> Unit,
        onError: (PlaybackException) -> Unit
    )

    fun onStop()
}
