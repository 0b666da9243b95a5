/*
 * Builds and shows a full-screen paging image dialog in one build call, returning a handle that
 * can only dismiss it. The builder collects options; build stacks pager, optional overlay and
 * close button in a FrameLayout. The inner adapter makes a PhotoView per page, wraps it with the
 * holder factory and loads the item into it through imageLoader, remembering which view belongs to
 * which holder. As the pager moves, holders are told whether they show the current page, and every
 * way the dialog closes runs onClose.
 */
package gallery

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.pager.PageAdapter
import com.aldiaus.myaldi.android.R
import com.github.chrisbanes.photoview.PhotoView
import holder.GalleryHolder

/**
 * A full-screen dialog that pages through the items with a ViewPager, each page made by the holder
 * factory, with an optional overlay view on top.
 */
class ImageGallery private constructor(private val dialog: Dialog) {

    fun dismiss() {
        dialog.dismiss()
    }

    class Builder<T : Any>(
        private val activity: AppCompatActivity,
        private val items: List<T>,
        private val imageLoader: (ImageView, T) -> Unit,
        private val holderFactory: (PhotoView) -> GalleryHolder,
    ) {
        private var startPosition = 0
        /**
         * A dimension resource id; 0 means no page margin is set.
         */
        @DimenRes private var padding = 0
        private var onClose: () -> Unit = {}
        private var onPageChanged: (Int) -> Unit = {}
        /**
         * On by default, so the close button appears unless turned off.
         */
        private var showControls = true
        private var overlay: View? = null

        fun startPosition(position: Int) = apply { startPosition = position }

        fun padding(@DimenRes dimen: Int) = apply { padding = dimen }

        fun onClose(action: () -> Unit) = apply { onClose = action }

        fun onPageChanged(action: (Int) -> Unit) = apply { onPageChanged = action }

        /** Whether the gallery shows its own close button. */
        fun setShowControls(show: Boolean) = apply { showControls = show }

        fun overlay(view: View?) = apply { overlay = view }

        /** The PhotoView stand-in has no rotation gesture, so this changes nothing here. */
        fun setRotationEnabled(enabled: Boolean) = this

        /**
         * Shows the dialog before returning, so calling build is what opens the gallery.
         */
        fun build(): ImageGallery {
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val pager = ViewPager(activity)
            // Resolves the resource to whole pixels for the gap between pages.
            if (padding != 0) pager.pageMargin = activity.resources.getDimensionPixelSize(padding)
            val adapter = GalleryAdapter(pager)
            pager.adapter = adapter
            // Set before the listener is added, so the start position triggers neither
            // onPageChanged nor select; bindViewHolder marks that page selected instead.
            pager.currentItem = startPosition
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    adapter.select(position)
                    onPageChanged(position)
                }
            })

            // Children stack in adding order: pager at the bottom, then the overlay, then the
            // close button on top.
            val root = FrameLayout(activity)
            root.addView(pager)
            overlay?.let { root.addView(it) }
            if (showControls) {
                root.addView(ImageButton(activity).apply {
                    setImageResource(R.drawable.ic_baseline_close)
                    contentDescription = activity.getString(R.string.CloseButtonTitle)
                    setOnClickListener { dialog.dismiss() }
                })
            }
            dialog.setContentView(root)
            // Fires for every dismissal, whether by the close button, back press or
            // ImageGallery.dismiss.
            dialog.setOnDismissListener { onClose() }
            dialog.show()
            return ImageGallery(dialog)
        }

        private inner class GalleryAdapter(private val pager: ViewPager) : PageAdapter() {
            /**
             * Holders do not expose their PhotoView, so the view handed to holderFactory is kept
             * here for imageLoader, keyed by the holder made from it.
             */
            private val imageViews = HashMap<GalleryHolder, PhotoView>()

            /**
             * Only an attached holder at position gets true; every other known holder gets false.
             */
            fun select(position: Int) {
                imageViews.keys.forEach { it.setSelected(it.isAttached && it.position == position) }
            }

            override val pageCount get() = items.size

            override fun createViewHolder(parent: ViewGroup, position: Int): PageHolder {
                val imageView = PhotoView(parent.context)
                return holderFactory(imageView).also { imageViews[it] = imageView }
            }

            override fun bindViewHolder(holder: PageHolder, position: Int) {
                holder as GalleryHolder
                holder.bind(position, items[position])
                holder.setSelected(position == pager.currentItem)
                // getValue finds the view because every holder comes from createViewHolder above.
                imageLoader(imageViews.getValue(holder), items[position])
            }
        }
    }
}
