/*
 * Connects a Capacitor web layer to a podcast player view model and pushes playback events back to
 * JavaScript. The player, analytics tracker and view model are built lazily, and building the view
 * model also starts two flow collectors and attaches a native player view to the web view. Plugin
 * methods turn incoming calls into view model events, and every outgoing payload is a snapshot
 * built from the view model's playerState and playbackState flows. load connects the player
 * service and handleOnDestroy stops it.
 */
package com.fendator.capacitor.plugin.podcast

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.FendatorPlugin
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import plugins.findAnalyticsPlugin
import coroutines.PluginDispatcher
import coroutines.launchInPlugin
import app.podcast.analytics.PodcastAnalyticsListener
import app.podcast.analytics.PodcastAnalyticsTracker
import app.podcast2.Pause
import app.podcast2.PodcastPlayerViewModel
import app.podcast2.PodcastPlayerViewModel.PlaybackState
import app.podcast2.ReleasePlayer
import app.podcast2.SeekTo
import app.podcast2.SetPodcast
import app.podcast2.Stop
import app.podcast2.SeekBy
import app.podcast.PodcastPlayer
import app.podcast.PlayerApi
import podcastui.PlayerContainerView

@CapacitorPlugin(
    name = "FendatorPodcast",
    permissions = [],
)
class FendatorPodcast : FendatorPlugin() {
    private var playerContainerView: PlayerContainerView? = null

    /**
     * Created on first use; load calls connect, so this is normally built as the plugin loads.
     */
    private val podcastServiceInteractor: PlayerApi by lazy {
        PodcastPlayer(context)
    }

    private val analyticsEventForwarder: PodcastAnalyticsListener by lazy {
        val webAnalyticsPresenter =
            findAnalyticsPlugin(bridge).presenter

        PodcastAnalyticsTracker(webAnalyticsPresenter)
    }

    /**
     * The first access from any plugin method or from getState creates the view model, starts its
     * observers and attaches the container view, so that work happens once, inside whichever call
     * comes first.
     */
    private val viewModel by lazy {
        PodcastPlayerViewModel(
            podcastServiceInteractor = podcastServiceInteractor,
            analyticsEventForwarder = analyticsEventForwarder,
        ).also {
            onViewModelInitialized(it)
        }
    }

    /**
     * Both collectors run through launchInPlugin with the same options. The container view
     * receives the plugin's web view and context.
     */
    private fun onViewModelInitialized(
        viewModel: PodcastPlayerViewModel,
        launchOptions: PluginDispatcher? = null,
    ) {
        launchInPlugin(launchOptions) {
            observeProgress(viewModel)
        }

        launchInPlugin(launchOptions) {
            notifyPlaybackStopped(viewModel)
        }

        playerContainerView = PlayerContainerView(viewModel, bridge.webView, context).also {
            it.attach()
        }
    }

    /**
     * lastValue is null until the first emission, so the first state never counts as a play/pause
     * change. For example, false→true sends a play event. true→false sends a pause event and then
     * a progress update. Each later emission while playing sends one progress update.
     */
    private suspend fun observeProgress(viewModel: PodcastPlayerViewModel) {
        var lastValue: Boolean? = null
        // Emissions that differ only in fields other than isPlaying, progress and isLoading are
        // dropped here.
        viewModel.playbackState.distinctUntilChanged { oldState, newState ->
            isSameState(oldState = oldState, newState = newState)
        }.collect { state ->
            val isChanged = lastValue != null && lastValue != state.isPlaying
            lastValue = state.isPlaying

            if (isChanged) {
                updateProgress(event = true)
                if (!state.isPlaying) {
                    updateProgress(event = false)
                }
            } else if (state.isPlaying) {
                updateProgress(event = false)
            }
        }
    }

    private fun isSameState(
        oldState: PlaybackState,
        newState: PlaybackState,
    ): Boolean {
        return oldState.isPlaying == newState.isPlaying &&
            oldState.progress == newState.progress &&
            oldState.isLoading == newState.isLoading
    }

    /**
     * distinctUntilChanged passes the first value, so a player that starts disconnected also sends
     * a stopped update. After that, only transitions from connected to disconnected get through.
     */
    private suspend fun notifyPlaybackStopped(viewModel: PodcastPlayerViewModel) {
        viewModel.playerState
            .map { it.isConnected }
            .distinctUntilChanged()
            .filter { isConnected -> isConnected == false }
            .collect {
                // The forced STATE_STOPPED replaces whatever state getState would otherwise
                // derive.
                notifyListeners(EVENT_PROGRESS_UPDATED, getState(STATE_STOPPED))
            }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(getState())
    }

    override fun handleOnDestroy() {
        podcastServiceInteractor.onStop()
        super.handleOnDestroy()
    }

    override fun load() {
        super.load()
        podcastServiceInteractor.connect()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        viewModel.handleEvent(event = Pause)
        call.resolve()
    }

    @PluginMethod
    fun play(call: PluginCall) {
        // Only url is required. The text fields fall back to empty strings, and the analytics
        // fields fall back to fixed defaults.
        val url = call.getString("url")

        if (url == null) {
            call.reject("podcast url is empty")
            return
        }

        val image = call.getString("image") ?: ""
        val title = call.getString("title") ?: ""
        val subtitle = call.getString("subtitle") ?: ""
        val analyticsContentType = call.getString("analyticsContentType") ?: "audio"
        val analyticsScope = call.getString("analyticsScope") ?: "PodcastPlugin"

        val podcast = Podcast(
            audioUrl = url,
            imageUrl = image,
            title = title,
            subtitle = subtitle,
            analyticsContentType = analyticsContentType,
            analyticsScope = analyticsScope,
        )

        // The player UI is shown unless displayUI is explicitly false.
        val displayUi = call.getBoolean("displayUI") ?: true

        // The call is resolved or rejected later by the SetPodcast callback, not when this method
        // returns.
        viewModel.handleEvent(
            event = SetPodcast(
                podcast = podcast,
                showUi = displayUi,
            ) { result ->
                result.fold(
                    onSuccess = { call.resolve() },
                    onFailure = { error -> call.reject(error.message ?: "Playback failed") },
                )
            },
        )

        // Sends an immediate progress update. updateProgress sends nothing while the player's
        // audio URL is still blank.
        updateProgress(false)
    }

    @PluginMethod
    fun setPosition(call: PluginCall) {
        val position = call.getInt("position")
        if (position == null) {
            call.reject("Position is required")
            return
        }
        // The integer position is widened to Long for SeekTo.
        viewModel.handleEvent(event = SeekTo(position.toLong()))
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Sends ReleasePlayer and then Stop, and resolves without waiting for either to take
        // effect.
        viewModel.handleEvent(event = ReleasePlayer)
        viewModel.handleEvent(event = Stop)
        call.resolve()
    }

    @PluginMethod
    fun updatePosition(call: PluginCall) {
        val delta = call.getInt("delta")
        if (delta == null) {
            call.reject("Delta is required")
            return
        }
        viewModel.handleEvent(event = SeekBy(delta))
        call.resolve()
    }

    /**
     * The stopped check on a blank URL comes first, so it wins over playing. Playing in turn wins
     * over loading: isPlaying=true with isLoading=true gives "playing". A non-null stateOverride
     * replaces the derived state.
     */
    internal fun getState(stateOverride: String? = null): JSObject {
        val playerState = viewModel.playerState.value
        val playbackState = viewModel.playbackState.value

        val defaultState = when (true) {
            playerState.audioUrl.isBlank() -> STATE_STOPPED
            playbackState.isPlaying -> STATE_PLAYING
            playbackState.isLoading -> STATE_LOADING
            else -> STATE_PAUSED
        }

        return JSObject().apply {
            put("source", playerState.audioUrl)
            put("duration", playbackState.progressMax)
            put("position", playbackState.progress)
            put("interval", 100L)
            put("state", stateOverride ?: defaultState)
        }
    }

    /**
     * The state is derived without a stopped case, because a blank URL returns before anything is
     * sent.
     */
    internal fun updateProgress(event: Boolean) {
        val state = viewModel.playbackState.value

        val podcastState = when (true) {
            state.isPlaying -> STATE_PLAYING
            state.isLoading -> STATE_LOADING
            else -> STATE_PAUSED
        }

        if (viewModel.playerState.value.audioUrl.isBlank()) return

        // With event=true, playing sends a play event, a non-playing state at progress 0 sends
        // nothing, and any other non-playing state sends a pause event. With event=false, an
        // updated event is always sent.
        val eventName = if (event) {
            when (true) {
                state.isPlaying -> EVENT_PLAY
                (state.progress == 0L) -> return
                else -> EVENT_PAUSE
            }
        } else {
            EVENT_PROGRESS_UPDATED
        }

        notifyListeners(eventName, getState(podcastState))
    }

    private companion object {
        const val STATE_PAUSED = "paused"
        const val STATE_PLAYING = "playing"
        const val STATE_STOPPED = "stopped"
        const val STATE_LOADING = "loading"
        const val EVENT_PLAY = "podcastPlaybackStarted"
        const val EVENT_PAUSE = "podcastPlaybackPaused"
        const val EVENT_PROGRESS_UPDATED = "podcastPlaybackUpdated"
    }
}
