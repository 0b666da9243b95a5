/*
 * Shows a full-screen image gallery whose overlay handles title, download and share, forwarding
 * each state change as an event to a view model. showImages must run first, because it creates the
 * view model that every setter uses and builds the gallery on the main thread. The screen
 * orientation is unlocked while the gallery is open and restored when it closes.
 */
package app.imagegallery.ui

import android.content.pm.ActivityInfo
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.aldiaus.myaldi.android.R
import com.github.chrisbanes.photoview.PhotoView
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.overlay.GalleryOverlayViewModel
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import gallery.ImageGallery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import offline.OfflineResourceManager
import util.DeviceUtils
import ui.Toasts

internal class GalleryPresenter(
    private val activity: AppCompatActivity,
    private val offlineResourceManager: OfflineResourceManager
) : GalleryView {
    /**
     * This is assigned only inside the coroutine launched by showImages, so any setter called
     * before that coroutine runs throws UninitializedPropertyAccessException.
     */
    private lateinit var imageOverlayViewModel: GalleryOverlayViewModel
    private var overlayView: ImageOverlayView? = null
    private var gallery: ImageGallery? = null
    /**
     * Creates one ImageItemHolder per page view, and every holder shares this presenter's offline
     * resource manager.
     */
    private val holderFactory: (ImageView) -> ImageItemHolder = { imageView ->
        ImageItemHolder.create(imageView, offlineResourceManager)
    }

    override fun setTitleVisible(visible: Boolean) {
        imageOverlayViewModel.handleEvent(ImageOverlayEvent.TitleVisibilityChanged(visible))
    }

    override fun setTitle(title: String) {
        imageOverlayViewModel.handleEvent(ImageOverlayEvent.TitleChanged(title))
    }

    override fun finishDownload() {
        imageOverlayViewModel.handleEvent(ImageOverlayEvent.DownloadFinished)
    }

    override fun setShareVisible(visible: Boolean) {
        imageOverlayViewModel.handleEvent(ImageOverlayEvent.ShareVisibilityChanged(visible))
    }


    override fun showImages(
        items: List<GalleryItem>,
        startIndex: Int,
        onImageChanged: (Int) -> Unit,
        onDownloadPressed: () -> Unit,
        onSharePressed: () -> Unit
    ) {
        // Runs on the main dispatcher because it changes orientation and creates views. The scope
        // is not kept, so the job cannot be cancelled from here.
        CoroutineScope(Dispatchers.Main).launch {
            // The original orientation is saved before unlocking so that onClose can restore it.
            val originRequestedOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

            // The close action reads gallery only when pressed, so it works even though gallery is
            // assigned further down.
            imageOverlayViewModel = GalleryOverlayViewModel(
                { gallery?.dismiss() },
                onDownloadPressed,
                onSharePressed
            )

            overlayView = ImageOverlayView(
                imageOverlayViewModel,
                activity
            )

            // Notifies the caller of the start page once, before the gallery exists; later pages
            // arrive through onPageChanged.
            onImageChanged(startIndex)

            // The bind callback does nothing, because the holders created by holderFactory do the
            // loading.
            gallery = ImageGallery.Builder(
                activity,
                items,
                { _: ImageView, _: GalleryItem -> },
                { view: PhotoView -> holderFactory(view) }
            )
                .startPosition(startIndex)
                .padding(R.dimen.image_card_padding)
                .onClose {
                    activity.requestedOrientation = originRequestedOrientation
                }
                .onPageChanged { index ->
                    onImageChanged(index)
                }
                .setShowControls(false)
                .overlay(overlayView)
                .setRotationEnabled(!DeviceUtils.isTablet(activity))
                .build()
        }
    }

    /**
     * Resolves the string resource before showing it.
     */
    override fun showToast(@StringRes message: Int) {
        Toasts.show(activity, activity.resources.getString(message))
    }
}
