/*
 * Drives a podcast player on top of PlayerApi and exposes its state to the UI as two StateFlows:
 * PlayerState for what is loaded, and PlaybackState for play, buffering and position. Events enter
 * through handleEvent. A SetPodcast with a new audio URL hands callbacks to PlayerApi.play and
 * starts a loop that polls the position every 100 ms. The player's callbacks write back into the
 * flows and forward started, paused, finished and stopped events to analytics with the current
 * podcast. Closing the player clears the podcast and cancels the polling loop.
 */
package app.podcast2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.podcast.PlayerApi
import app.podcast.analytics.PodcastEventType
import app.podcast.analytics.PodcastAnalyticsListener
import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class PodcastPlayerViewModel(
    private val podcastServiceInteractor: PlayerApi,
    private val analyticsEventForwarder: PodcastAnalyticsListener,
) : ViewModel() {

    /**
     * The podcast last loaded by SetPodcast, or null after the player closes; used to skip
     * reloading the same URL and attached to analytics events.
     */
    private var podcast: Podcast? = null
    /**
     * The progress polling coroutine; kept so it can be cancelled before a new one starts and when
     * the player closes.
     */
    private var updateJob: Job? = null

    private val playerStateFlow = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = playerStateFlow.asStateFlow()

    private val playbackStateFlow = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = playbackStateFlow.asStateFlow()

    data class PlayerState(
        val isConnected: Boolean = false,
        val title: String = String(),
        val audioUrl: String = String(),
        val imageUrl: String? = null,
    )

    /**
     * Starts with isLoading true so the UI shows buffering until the player reports otherwise;
     * positions and durations are in milliseconds.
     */
    data class PlaybackState(
        val isPlaying: Boolean = false,
        val isLoading: Boolean = true,
        val progress: Long = 0,
        val progressMax: Long = 0,
        val minutesText: String = String(),
        val remainingTime: Pair<String, String> = Pair("0", "0"),
    )

    sealed interface PlayerEvent

    fun handleEvent(event: PlayerEvent) {
        when (event) {
            // togglePlayback flips the state, so it is called only when the flow shows the
            // opposite state; a repeated Play while playing does nothing.
            Play -> if (!playbackStateFlow.value.isPlaying) podcastServiceInteractor.togglePlayback()

            Pause -> if (playbackStateFlow.value.isPlaying) podcastServiceInteractor.togglePlayback()

            // Stop only pauses; the player is not released.
            Stop -> handleEvent(Pause)

            is SeekBy -> {
                // Clamped to [0, progressMax]: with progress 10000 and delta -15000 the seek goes
                // to 0, and with 55000 + 15000 against a max of 60000 it goes to 60000.
                val newPos = playbackStateFlow.value.progress + event.delta
                handleEvent(
                    SeekTo(
                        newPos.coerceAtLeast(0)
                            .coerceAtMost(playbackStateFlow.value.progressMax)
                    )
                )
            }

            Resume -> handleEvent(Play)

            ReleasePlayer -> podcastServiceInteractor.release()

            is SetPodcast -> {
                // Same audio URL as the loaded podcast: report success at once and resume without
                // rebuilding the media item.
                if (podcast?.audioUrl == event.podcast.audioUrl) {
                    event.onResult(Result.success(Unit))
                    handleEvent(Play)
                } else {
                    podcast = event.podcast

                    playerStateFlow.update {
                        it.copy(
                            isConnected = event.showUi,
                            title = event.podcast.title,
                            audioUrl = event.podcast.audioUrl,
                            imageUrl = event.podcast.imageUrl
                        )
                    }
                    // Replaces the whole playback state so progress and times from the previous
                    // podcast don't linger.
                    playbackStateFlow.update {
                        PlaybackState(
                            isPlaying = false,
                            isLoading = true
                        )
                    }

                    // onResult is delivered only once, either on the first max value or on the first error
                    var callbackFired = false

                    // Whichever of onPlaybackReady or onError fires first settles onResult; later
                    // ready calls still update progressMax.
                    podcastServiceInteractor.play(
                        mediaItem = event.podcast.toMediaItem(),
                        onIsPlayingChanged = ::setPlayingState,
                        onBufferingChanged = ::setLoadingState,
                        onPlaybackReady = { progressMax ->
                            playbackStateFlow.update { it.copy(progressMax = progressMax) }
                            if (!callbackFired){
                                callbackFired = true
                                event.onResult(Result.success(Unit))
                            }
                        },
                        onPlaybackFinished = ::onPlaybackFinished,
                        onPlayerClosed = ::resetPlayback,
                        onError = {
                            if (!callbackFired){
                                callbackFired = true
                                event.onResult(Result.failure(it))
                            }
                        }
                    )

                    // Restarts polling for the new podcast, cancelling any loop left from the
                    // previous one.
                    startProgressUpdates()
                }
            }

            is SeekTo -> podcastServiceInteractor.seekTo(event.position)
        }
    }

    private fun setPlayingState(isPlaying: Boolean) {
        playbackStateFlow.update { it.copy(isPlaying = isPlaying) }

        analyticsEventForwarder.onPodcastEvent(
            if (isPlaying) PodcastEventType.PLAYBACK_STARTED
            else PodcastEventType.PLAYBACK_PAUSED,
            podcast
        )
    }

    private fun setLoadingState(isLoading: Boolean) {
        playbackStateFlow.update { it.copy(isLoading = isLoading) }
    }

    private fun onPlaybackFinished() {
        analyticsEventForwarder.onPodcastEvent(PodcastEventType.PLAYBACK_FINISHED, podcast)
    }

    private fun resetPlayback() {
        // Saved before clearing so the stopped event still names the podcast that was playing.
        val stoppedPodcast = podcast
        podcast = null
        updateJob?.cancel()
        playbackStateFlow.update { it.copy(isPlaying = false) }
        playerStateFlow.update { it.copy(isConnected = false, audioUrl = String()) }

        analyticsEventForwarder.onPodcastEvent(PodcastEventType.PLAYBACK_STOPPED, stoppedPodcast)
    }

    private fun startProgressUpdates() {
        updateJob?.cancel()
        // Runs until cancelled by resetPlayback, by the next startProgressUpdates, or by the
        // clearing of viewModelScope.
        updateJob = viewModelScope.launch {
            while (true) {
                syncProgress()
                delay(100)
            }
        }
    }

    private fun syncProgress() {
        // Snapshot taken before the callback, so the comparison and the max come from request
        // time, not from when the position arrives.
        val currentPosition = playbackStateFlow.value.progress
        val currentProgressMax = playbackStateFlow.value.progressMax
        podcastServiceInteractor.observeCurrentPosition {
            updateRemainingTime(currentPosition, currentProgressMax, it)
        }

    }

    private fun updateRemainingTime(
        currentPosition: Long,
        currentProgressMax: Long,
        updatedPosition: Long
    ) {
        // An unchanged position leaves the flow alone, so a paused player causes no emission every
        // 100 ms.
        if (updatedPosition == currentPosition) return
        // Durations in milliseconds. For example, max 125000 and position 5000 leave 120000, which
        // formats as "02:00" and becomes the pair ("2", "0").
        val remainingTimeFormatted = formatDuration(currentProgressMax - updatedPosition)
        // removePrefix drops only one leading zero, so "00" becomes "0" and "12" stays "12"; the
        // two halves of the split are taken positionally.
        val (minutesRemaining, secondsRemaining) = remainingTimeFormatted.split(":")
            .map { it.removePrefix("0") }
        playbackStateFlow.update {
            it.copy(
                progress = updatedPosition,
                progressMax = currentProgressMax,
                minutesText = formatDuration(updatedPosition),
                remainingTime = Pair(minutesRemaining, secondsRemaining)
            )
        }
    }

    /** Whole minutes, not wrapped at an hour, and seconds: 3725000 ms gives "62:05". */
    private fun formatDuration(millis: Long): String =
        String.format(Locale.getDefault(), "%02d:%02d", millis / 60_000, millis / 1000 % 60)
}
