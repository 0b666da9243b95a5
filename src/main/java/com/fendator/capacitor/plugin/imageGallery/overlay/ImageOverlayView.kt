/*
 * Builds a full-size overlay in code and mirrors the view model's state onto it, turning clicks
 * into ImageOverlayEvent calls. The overlay is a translucent top bar holding close, share and
 * download buttons, plus a title strip pinned to the bottom. The init order matters: each setup
 * method adds one view and applies its constraints, and download must be created before share so
 * that share can sit to its left.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.aldiaus.myaldi.android.R
import com.microsoft.intune.mam.client.widget.MAMTextView
import kotlinx.coroutines.launch

class ImageOverlayView constructor(
    private val viewModel: GalleryOverlayViewModel,
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    companion object Factory {
        fun create(viewModel: GalleryOverlayViewModel, context: Context): ImageOverlayView {
            return ImageOverlayView(viewModel, context)
        }
    }

    /**
     * Assigned by setupDownloadButton and setupShareButton during init, before the collector below
     * first reads them.
     */
    private lateinit var downloadButton: ImageButton
    private lateinit var shareButton: ImageButton
    /**
     * Top bar holding the buttons; setupLayout gives it height 0, so it only shows once the
     * collector applies state.topBarHeight.
     */
    private val layout = ConstraintLayout(context)
    private val titleView = MAMTextView(context)

    init {
        setupLayout()
        setupTitle()
        setupCloseButton()
        setupDownloadButton()
        setupShareButton()
        // With any other context nothing collects, so the bar keeps height 0 and the views keep
        // their initial visibility and empty title.
        if (context is LifecycleOwner) {
            context.lifecycleScope.launch {
                // Collection stops when the owner drops below STARTED and restarts on return; the
                // state flow then hands over its latest value, so the views catch up.
                context.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // lifecycleScope dispatches on the main thread, so the views are changed
                    // directly here.
                    viewModel.stateFlow.collect { state ->
                        downloadButton.visibility =
                            if (state.isDownloadVisible) View.VISIBLE else View.GONE
                        shareButton.visibility =
                            if (state.isShareVisible) View.VISIBLE else View.GONE
                        titleView.visibility =
                            if (state.isTitleVisible) View.VISIBLE else View.GONE
                        titleView.text = state.title
                        // The height is written into the params object created in setupLayout;
                        // topPadding then keeps the buttons below the inset inside the taller bar.
                        layout.layoutParams.height = state.topBarHeight
                        layout.setPadding(
                            layout.paddingLeft,
                            state.topPadding,
                            layout.paddingRight,
                            layout.paddingBottom
                        )
                    }
                }
            }
        }
    }

    private fun setupDownloadButton() {
        downloadButton = ImageButton(context).apply {
            id = generateViewId()
            contentDescription = context.getString(R.string.DownloadButtonTitle)
            // MATCH_PARENT height lets each button fill the bar below its top padding, so the
            // whole height is tappable.
            layoutParams = ConstraintLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            )
            setImageResource(R.drawable.download_icon)
            setBackgroundColor(Color.TRANSPARENT)
            // Padding is in raw pixels, not scaled by density.
            setPadding(50, 0, 50, 0)
            setColorFilter(Color.WHITE)
            setOnClickListener(::onDownloadClicked)
        }
        layout.addView(downloadButton)
        val constraints = ConstraintSet()
        // Cloning first copies the constraints the bar's children already have, so applyTo writes
        // them back together with the new ones.
        constraints.clone(layout)
        constraints.connect(
            downloadButton.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
        )
        constraints.connect(
            downloadButton.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
        )
        constraints.applyTo(layout)
    }

    /**
     * The View parameter lets this be passed as a function reference to setOnClickListener.
     */
    private fun onDownloadClicked(view: View) {
        viewModel.handleEvent(ImageOverlayEvent.DownloadRequested)
    }

    private fun setupShareButton() {
        shareButton = ImageButton(context).apply {
            id = generateViewId()
            contentDescription = context.getString(R.string.ShareButtonTitle)
            layoutParams = ConstraintLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            )
            setImageResource(R.drawable.share_icon)
            setColorFilter(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(50, 0, 50, 0)
            setOnClickListener(::onShareClicked)
        }
        layout.addView(shareButton)
        val constraints = ConstraintSet()
        constraints.clone(layout)
        constraints.connect(
            shareButton.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
        )
        // Place the share button left of the download button when it exists
        if (::downloadButton.isInitialized) {
            // Margin 0 puts share flush against download's start edge; the 50px side padding of
            // both buttons keeps the icons apart.
            constraints.connect(
                shareButton.id,
                ConstraintSet.END,
                downloadButton.id,
                ConstraintSet.START,
                0
            )
        } else {
            constraints.connect(
                shareButton.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END,
            )
        }
        constraints.applyTo(layout)
    }

    private fun onShareClicked(view: View) {
        viewModel.handleEvent(ImageOverlayEvent.ShareClicked)
    }

    private fun setupCloseButton() {
        val closeButton = ImageButton(context).apply {
            id = generateViewId()
            setOnClickListener(::onCloseClicked)
            setImageResource(R.drawable.ic_baseline_close)
            setColorFilter(Color.WHITE)
            contentDescription = context.getString(R.string.CloseButtonTitle)
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = ConstraintLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            )
        }
        layout.addView(closeButton)
        val constraints = ConstraintSet()
        constraints.clone(layout)
        // Pinned to the start edge, opposite share and download at the end.
        constraints.connect(
            closeButton.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
        )
        constraints.connect(
            closeButton.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
        )
        constraints.applyTo(layout)
    }

    private fun onCloseClicked(view: View) {
        viewModel.handleEvent(ImageOverlayEvent.CloseClicked)
    }

    private fun setupLayout() {
        // The overlay fills its parent, so the title can sit at the parent's bottom while the bar,
        // given no constraints, stays at the top.
        layoutParams = ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layout.id = generateViewId()
        layout.layoutParams = ConstraintLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            0
        )
        layout.setPadding(50,0,50,0)
        // Translucent black, the same as the title strip, so what lies behind still shows through.
        layout.setBackgroundColor(0x66000000)
        addView(layout)
    }

    private fun setupTitle() {
        // A fixed resource id instead of a generated one, used by the constraints below.
        titleView.id = R.id.image_overlay_tv_image_title
        titleView.setTextColor(Color.WHITE)
        titleView.setBackgroundColor(0x66000000)
        titleView.setPadding(15, 3, 15, 60)
        titleView.textAlignment = TEXT_ALIGNMENT_CENTER
        titleView.layoutParams = ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(titleView)
        val constraints = ConstraintSet()
        // Cloned from the overlay itself, not the bar, since the title is a direct child of the
        // overlay.
        constraints.clone(this)
        constraints.connect(
            titleView.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
        )
        constraints.connect(
            titleView.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
        )
        // With start, end and bottom pinned, MATCH_PARENT width and WRAP_CONTENT height, the strip
        // spans the bottom edge and grows upward with longer text.
        constraints.connect(
            titleView.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
        )
        constraints.applyTo(this)
    }
}
