/*
 * Keeps the gallery overlay's display state in a state flow and turns overlay events into either
 * calls on the three callbacks passed at construction or new copies of that state. The top bar's
 * height and padding are set once, when the view model is created; the title, share and title
 * visibility change only through handleEvent. A flag drops repeated download requests until a
 * DownloadFinished event clears it.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.system.FendatorSystem
import gallery.ImageOverlayState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class GalleryOverlayViewModel(
    private val onBackPressed: () -> Unit,
    private val onDownloadPressed: () -> Unit,
    private val onSharePressed: () -> Unit
) : ViewModel() {

    companion object Factory {
        fun create(onBackPressed: () -> Unit,
                   onDownloadPressed: () -> Unit,
                   onSharePressed: () -> Unit,
        ) = GalleryOverlayViewModel(
            onBackPressed = onBackPressed,
            onDownloadPressed = onDownloadPressed,
            onSharePressed = onSharePressed
        )
    }

    /**
     * Set by the first DownloadRequested and cleared only by DownloadFinished; while it is set,
     * further requests do not reach onDownloadPressed.
     */
    private var downloadRequested = false
    private val state = MutableStateFlow(ImageOverlayState())
    /**
     * Read-only view for collectors; every write goes through state.update with copy, so each
     * change emits a new snapshot.
     */
    val stateFlow = state.asStateFlow()

    init {
        viewModelScope.launch {
            fitTopBarToInset()
        }
    }

    /**
     * Example: at density 2.75, 46 × 2.75 = 126.5, rounded to 127px. With a top inset of 80px,
     * topBarHeight is 207 and topPadding is 80, so the buttons sit just below the inset.
     */
    private fun fitTopBarToInset() {
        val barHeight = (46 * FendatorSystem.density).roundToInt()
        state.update {
            it.copy(
                topBarHeight = FendatorSystem.topInsetPx + barHeight,
                topPadding = FendatorSystem.topInsetPx
            )
        }
    }

    fun handleEvent(event: ImageOverlayEvent) {
        when (event) {
            is ImageOverlayEvent.CloseClicked -> onBackPressed()
            is ImageOverlayEvent.ShareClicked -> onSharePressed()
            is ImageOverlayEvent.DownloadRequested -> {
                // Ignore further download taps until the running download is finished
                if (!downloadRequested) {
                    downloadRequested = true
                    // The flag is set before the callback runs, so a DownloadRequested sent from
                    // inside onDownloadPressed is already ignored.
                    onDownloadPressed()
                }
            }
            is ImageOverlayEvent.DownloadFinished -> {
                downloadRequested = false
            }
            is ImageOverlayEvent.TitleChanged -> {
                state.update {
                    // Download is offered only for a title with non-blank text: a title of "  "
                    // trims to empty and hides it, while " a " shows it.
                    it.copy(title = event.title, isDownloadVisible = event.title.trim().isNotEmpty())
                }
            }
            is ImageOverlayEvent.ShareVisibilityChanged -> {
                state.update {
                    it.copy(isShareVisible = event.isVisible)
                }
            }
            is ImageOverlayEvent.TitleVisibilityChanged -> {
                state.update {
                    it.copy(isTitleVisible = event.isVisible)
                }
            }
        }
    }
}
