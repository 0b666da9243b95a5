/*
 * Parses and checks the page's items, then hands them to a presenter on the host activity with
 * callbacks that track the page on screen. Download and share go through an image sharer that
 * loads the current item and either saves it or writes it to a cache file for sharing. The call is
 * resolved once the gallery is shown, not when it closes.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import app.imagegallery.ui.GalleryPresenter
import app.share.ImageSharer
import app.share.saveBitmapToGallery
import coil.Coil
import coil.request.ImageRequest
import com.aldiaus.myaldi.android.R
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import offline.DefaultOfflineResourceManager
import org.json.JSONObject
import sharing.FileSharer
import java.io.File

/**
 * Shows images full screen. showImages takes items, each {url, title?}, and startIndex; the
 * overlay's title follows the page, download saves the image on screen to the device's gallery and
 * share offers it to other apps.
 */
@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin() {

    @PluginMethod
    fun showImages(call: PluginCall) {
        // Items without a url, or with an empty one, are skipped and an empty title becomes null;
        // [{url:""},{url:"a",title:""}] gives one item with no title.
        val items = call.getArray("items")?.toList<JSONObject>().orEmpty().mapNotNull { item ->
            item.optString("url").takeIf { it.isNotEmpty() }
                ?.let { GalleryItem(ImageSource(it), item.optString("title").takeIf { title -> title.isNotEmpty() }) }
        }
        // Also rejects when items is missing.
        if (items.isEmpty()) {
            call.reject("`items` with at least one url not provided")
            return
        }
        // Clamped to the list: startIndex 7 with 3 items gives 2, -1 gives 0.
        val startIndex = call.getInt("startIndex", 0)!!.coerceIn(0, items.lastIndex)
        val offlineResourceManager = DefaultOfflineResourceManager.get(bridge)
        // The host must be an AppCompatActivity, otherwise the cast throws.
        val presenter = GalleryPresenter(activity as AppCompatActivity, offlineResourceManager)
        // allowHardware(false) asks Coil for software bitmaps, whose pixels can be read for saving
        // and compressing.
        val sharer = ImageSharer(
            Coil.imageLoader(context),
            ImageRequest.Builder(context).allowHardware(false),
            offlineResourceManager,
            { bitmap -> bitmap.saveBitmapToGallery(context) },
            { bitmap -> FileSharer(activity).share(bitmap.toCacheFile()) },
        )
        // The index on screen; download and share act on it, so it starts at startIndex and
        // follows onImageChanged.
        var current = startIndex

        presenter.showImages(
            items,
            startIndex,
            onImageChanged = { index ->
                current = index
                presenter.setTitle(items[index].title.orEmpty())
            },
            onDownloadPressed = {
                sharer.download(items[current].source) { saved ->
                    presenter.finishDownload()
                    presenter.showToast(if (saved) R.string.ImageDownloadSuccess else R.string.ImageDownloadFailure)
                }
            },
            onSharePressed = { sharer.share(items[current].source) },
        )
        // Resolved right after the gallery is shown.
        call.resolve()
    }

    private fun Bitmap.toCacheFile(): File {
        // Always the same cache/shared/image.jpg, so each share overwrites the previous file.
        val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, "image.jpg")
        // JPEG at quality 100; use closes the stream.
        file.outputStream().use { compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }
}
