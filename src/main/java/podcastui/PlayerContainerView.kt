/*
 * Mirrors the player view model into a mini player at the bottom of the web view's parent. attach
 * starts two collectors in the view model's scope: player state shows or removes the view, and
 * playback state updates it while it exists. The view is made on the first connected state and
 * dropped on disconnection, each time asking for insets to be reapplied so the layout adjusts.
 */
package podcastui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.viewModelScope
import app.podcast2.Pause
import app.podcast2.Play
import app.podcast2.PodcastPlayerViewModel
import app.podcast2.ReleasePlayer
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import kotlinx.coroutines.launch
import units.dpToPx

/**
 * Puts a MiniPlayerView below the web view while the player is connected and feeds it the view
 * model's states. Close releases the player; play/pause goes to the view model.
 */
class PlayerContainerView(
    private val viewModel: PodcastPlayerViewModel,
    private val webView: WebView,
    private val context: Context,
) {
    private var miniPlayerView: MiniPlayerView? = null

    /**
     * Each call starts two more collectors, which last until the view model's scope is cancelled.
     */
    fun attach() {
        viewModel.viewModelScope.launch {
            viewModel.playerState.collect { state ->
                if (state.isConnected) show().setPlayerState(state) else hide()
            }
        }
        viewModel.viewModelScope.launch {
            viewModel.playbackState.collect { miniPlayerView?.setPlaybackState(it) }
        }
    }

    /**
     * Returns the existing view when there is one, so repeated connected states only update it;
     * play/pause reads the playback state at the moment of the click.
     */
    private fun show(): MiniPlayerView = miniPlayerView ?: MiniPlayerView(
        context,
        onClosePressed = { viewModel.handleEvent(ReleasePlayer) },
        onPlayPausePressed = {
            viewModel.handleEvent(if (viewModel.playbackState.value.isPlaying) Pause else Play)
        },
    ).also {
        // Elevation and the 65 dp height are converted to pixels for the screen's density.
        it.elevation = dpToPx(context, MiniPlayerView.DEFAULT_ELEVATION.toFloat()).toFloat()
        // Seeds the current playback state, since the playback collector skips updates while no
        // view exists.
        it.setPlaybackState(viewModel.playbackState.value)
        // CoordinatorLayout params with bottom gravity pin the player to the bottom of the web
        // view's parent.
        val layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 65f))
        (webView.parent as ViewGroup).addView(it, layoutParams.apply { gravity = Gravity.BOTTOM })
        miniPlayerView = it
        // The activity's insets listener sizes the player and the web view's bottom margin.
        ViewCompat.requestApplyInsets(webView.parent as View)
    }

    private fun hide() {
        val view = miniPlayerView ?: return
        // Cleared first so the playback collector stops updating the view being removed.
        miniPlayerView = null
        (view.parent as? ViewGroup)?.removeView(view)
        (webView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 0
        // With the bottom margin reset, reapplying insets lets the web view take back the freed
        // space.
        ViewCompat.requestApplyInsets(webView.parent as View)
    }
}
