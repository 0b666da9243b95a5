/*
 * Loads an image from an ImageSource through Coil, then either saves it through the injected save
 * callback or passes it to the injected share callback. Both download and share go through load,
 * which resolves the source with the offline resource manager and enqueues an asynchronous
 * request. Results arrive later through the Coil target. Only BitmapDrawable results are used: any
 * other drawable counts as a failure when saving and is dropped when sharing.
 */
package app.share

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri

import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target

import com.fendator.capacitor.plugin.imageGallery.model.ImageSource

import offline.OfflineResourceManager

class ImageSharer(
    private val imageLoader: ImageLoader,
    private val imageRequestBuilder: ImageRequest.Builder,
    private val offlineResourceManager: OfflineResourceManager,
    private val saveBitmapInContext: (Bitmap) -> Uri?,
    private val shareBitmapInContext: (Bitmap) -> Unit
) {
    fun download(imageSource: ImageSource, onDownloadFinished: (Boolean) -> Unit) {
        load(imageSource,
            onSuccess = { result: Drawable? ->
                saveBitmap(
                    drawable = result,
                    onSaveFinished = onDownloadFinished
                )
            },
            onError = { onDownloadFinished(false) })
    }

    fun load(
        imageSource: ImageSource,
        onSuccess: (Drawable?) -> Unit,
        onError: () -> Unit
    ) {
        // The same builder instance serves every call, and data and target are set again each time
        // before build.
        val request = imageRequestBuilder
            .data(imageSource.resolve(offlineResourceManager))
            .target(object : Target {
                override fun onSuccess(result: Drawable) {
                    onSuccess.invoke(result)
                }

                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {
                    onError.invoke()
                }
            }).build()
        imageLoader.enqueue(request)
    }

    fun saveBitmap(
        drawable: Drawable?,
        onSaveFinished: (Boolean) -> Unit
    ) {
        if (drawable == null) {
            onSaveFinished(false)
        } else {
            val bitmap = (drawable as? BitmapDrawable)?.bitmap
            if (bitmap != null) {
                // A null Uri from the save callback is reported as failure.
                val success = saveBitmapInContext(bitmap) != null
                onSaveFinished(success)
            } else {
                onSaveFinished(false)
            }
        }
    }

    /**
     * Load errors are ignored, so a failed share gives the caller no signal.
     */
    fun share(imageSource: ImageSource) {
        load(imageSource,
            onSuccess = { result: Drawable? -> shareBitmap(result) },
            onError = {})
    }

    fun shareBitmap(drawable: Drawable?) {
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return
        shareBitmapInContext(bitmap)
    }
}
