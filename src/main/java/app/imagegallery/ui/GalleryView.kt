/*
 * Declares what the gallery plugin asks of the gallery screen: titles, share and download state,
 * toasts, and showing a list of images with callbacks for page changes and buttons.
 */
package app.imagegallery.ui

import androidx.annotation.StringRes
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem

/** The full-screen image gallery as the image gallery plugin drives it. */
internal interface GalleryView {
    fun setTitleVisible(visible: Boolean)

    fun setTitle(title: String)

    fun finishDownload()

    fun setShareVisible(visible: Boolean)

    fun showImages(
        items: List<GalleryItem>,
        startIndex: Int,
        onImageChanged: (Int) -> Unit,
        onDownloadPressed: () -> Unit,
        onSharePressed: () -> Unit
    )

    fun showToast(@StringRes message: Int)
}
