/*
 * Defines the gallery overlay's events: clicks as objects, and title and visibility changes as
 * values.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

/** What the overlay's buttons and its host report to GalleryOverlayViewModel. */
sealed interface ImageOverlayEvent {
    data object CloseClicked : ImageOverlayEvent
    data object ShareClicked : ImageOverlayEvent
    /**
     * DownloadRequested and DownloadFinished mark a download's start and end.
     */
    data object DownloadRequested : ImageOverlayEvent
    data object DownloadFinished : ImageOverlayEvent
    data class TitleChanged(val title: String) : ImageOverlayEvent
    data class ShareVisibilityChanged(val isVisible: Boolean) : ImageOverlayEvent
    data class TitleVisibilityChanged(val isVisible: Boolean) : ImageOverlayEvent
}
