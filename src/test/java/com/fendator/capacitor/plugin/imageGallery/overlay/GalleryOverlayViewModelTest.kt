/*
 * Checks GalleryOverlayViewModel's download gating and its title-driven download visibility by
 * feeding events straight to handleEvent and counting download callbacks. A second request made
 * while a download runs is dropped until DownloadFinished arrives, and a title of only whitespace
 * hides download.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalleryOverlayViewModelTest {
    @Test fun downloadTapsWaitForTheRunningDownloadAndABlankTitleHidesDownload() {
        var downloads = 0
        // The second lambda is the download action, so the count shows which requests went
        // through.
        val model = GalleryOverlayViewModel({}, { downloads++ }, {})
        model.handleEvent(ImageOverlayEvent.DownloadRequested)
        model.handleEvent(ImageOverlayEvent.DownloadRequested)
        assertEquals(1, downloads)
        model.handleEvent(ImageOverlayEvent.DownloadFinished)
        model.handleEvent(ImageOverlayEvent.DownloadRequested)
        assertEquals(2, downloads)

        model.handleEvent(ImageOverlayEvent.TitleChanged("  "))
        assertFalse(model.stateFlow.value.isDownloadVisible)
        model.handleEvent(ImageOverlayEvent.TitleChanged("Photo"))
        assertTrue(model.stateFlow.value.isDownloadVisible)
    }
}
