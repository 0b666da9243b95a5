/*
 * Displays one gallery page as a FrameLayout that stacks the image, a centred progress spinner and
 * an error text. bind starts a Coil load of the item's source, resolved through the offline
 * resource manager, with the spinner showing. The load listener hides the spinner on success, or
 * swaps the image for the error text on failure. create builds this layout in code and wraps the
 * views in a holder.
 */
package app.imagegallery.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.microsoft.intune.mam.client.widget.MAMTextView
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import holder.GalleryHolder
import offline.OfflineResourceManager

internal class ImageItemHolder(
    parentView: View,
    private val imageView: ImageView,
    private val progressBar: ProgressBar,
    private val errorTextView: TextView,
    private val offlineResourceManager: OfflineResourceManager
) : GalleryHolder(parentView) {

    private var currentItem: GalleryItem? = null
    private var selected: Boolean = false

    /**
     * The gallery passes items untyped, so anything other than a GalleryItem fails with
     * ClassCastException.
     */
    override fun bind(position: Int, item: Any) {
        showImage(position, item as GalleryItem)
    }

    /**
     * Only records the flag, and a repeated equal value is ignored.
     */
    override fun setSelected(value: Boolean) {
        if (value == selected) return
        selected = value
    }

    /**
     * Resets all three views so that state left by an earlier error on this holder is cleared
     * before the new load.
     */
    fun showImage(position: Int, image: GalleryItem) {
        currentItem = image
        imageView.isVisible = true
        progressBar.isVisible = true
        // isInvisible keeps the text's layout space, unlike isVisible = false, which removes it.
        errorTextView.isInvisible = true
        loadImage(image.source, { hideProgress() }, { showError() })
    }

    private fun hideProgress() {
        progressBar.isVisible = false
    }

    private fun showError() {
        progressBar.isVisible = false
        imageView.isVisible = false
        errorTextView.isVisible = true
    }

    private fun loadImage(
        src: ImageSource,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        val ctx = imageView.context
        // Coil draws into imageView directly with a crossfade; the listener only toggles the
        // spinner and the error text.
        val request = ImageRequest.Builder(ctx)
            .data(src.resolve(offlineResourceManager))
            .target(imageView)
            .crossfade(true)
            .listener(LoadCallback(onError, onSuccess))
            .build()

        // enqueue returns at once, and the callbacks fire when the load ends.
        Coil.imageLoader(ctx).enqueue(request)
    }

    /**
     * Forwards the result of an image load to the given callbacks.
     */
    private class LoadCallback(
        private val onErrorCallback: () -> Unit,
        private val onSuccessCallback: () -> Unit
    ) : ImageRequest.Listener {
        /**
         * Start and cancel leave the views untouched, so a cancelled load keeps the spinner
         * visible.
         */
        override fun onStart(request: ImageRequest) {}
        override fun onCancel(request: ImageRequest) {}
        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
            onSuccessCallback.invoke()
        }

        override fun onError(request: ImageRequest, result: ErrorResult) {
            onErrorCallback.invoke()
        }
    }

    companion object {
        fun create(
            imageView: ImageView,
            offlineResourceManager: OfflineResourceManager
        ): ImageItemHolder {
            // The given imageView must not have a parent yet, since addView below attaches it to
            // this frame.
            val frameLayout = FrameLayout(imageView.context)

            val progressBar = ProgressBar(imageView.context, null, android.R.attr.progressBarStyleSmall)
            progressBar.isIndeterminate = true

            val textView = MAMTextView(imageView.context).apply {
                text = "Failed to load image."
                textSize = 20f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }

            // The order of adding sets the drawing order: the image at the bottom, then the
            // spinner, then the error text on top.
            frameLayout.addView(imageView)
            frameLayout.addView(progressBar)
            frameLayout.addView(textView)

            // Sizes and margins in LayoutParams are raw pixels, so the spinner is 80 by 80 px on
            // every screen density.
            val progressParams = FrameLayout.LayoutParams(80, 80)
            progressParams.setMargins(40, 40, 40, 40)
            progressParams.gravity = Gravity.CENTER
            progressBar.layoutParams = progressParams

            // The error text fills the frame inside 40 px margins and is centred within it.
            val textParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            textParams.setMargins(40, 40, 40, 40)
            textView.layoutParams = textParams

            // The frame becomes the page's root view, passed on to GalleryHolder.
            return ImageItemHolder(
                frameLayout,
                imageView,
                progressBar,
                textView,
                offlineResourceManager
            )
        }
    }
}
