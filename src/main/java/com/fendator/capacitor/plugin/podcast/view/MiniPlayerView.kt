/*
 * Draws a compact podcast player bar built entirely in code. Across the top are a thin divider and
 * a progress bar. Below them is a row with artwork, a title and subtitle column, a play/pause
 * button and a close button, all laid over a blurred copy of the artwork. Each setup method gives
 * its view a fresh id, adds it, and then extends the ConstraintLayout constraints, so the calls in
 * init must run in dependency order. setPlayerState and setPlaybackState push view-model state
 * into the views, and the two constructor callbacks report button taps.
 */
package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.aldiaus.myaldi.android.R
import com.microsoft.intune.mam.client.widget.MAMTextView
import app.podcast2.PodcastPlayerViewModel.PlaybackState
import app.podcast2.PodcastPlayerViewModel.PlayerState
import app.view.BlurTransformation
import app.view.DisplayUtils
import coil.request.ImageRequest

/**
 * onClosePressed and onPlayPausePressed are only invoked from the close and play/pause click
 * listeners; the view changes no playback state itself.
 */
class MiniPlayerView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    val onClosePressed: () -> Unit,
    val onPlayPausePressed: () -> Unit
) : ConstraintLayout(
    context,
    attrs,
    defStyle,
) {
    /**
     * Fills the whole view behind every other child and receives the blurred artwork.
     */
    private val backgroundArtwork: ImageView = ImageView(context)
    private val progressBar: ProgressBar =
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val closeButton: ImageButton = ImageButton(context)
    private val playPauseButton: ImageButton = ImageButton(context)
    private val artworkImage: ImageView = ImageView(context)
    private val textContainer: LinearLayout = LinearLayout(context)
    private val titleText: TextView = MAMTextView(context)
    private val subtitleText: TextView = MAMTextView(context)
    private val divider: View = View(context)
    private val bottomAnchor: View = View(context)

    /**
     * Order matters: each id is generated inside its setup method and stays View.NO_ID until then.
     * So the divider must come before the progress bar, and the progress bar and bottom anchor
     * before every row view. The close button must precede play/pause, and the artwork and
     * play/pause must precede the text container, which must exist before the title and subtitle
     * are added into it.
     */
    init {
        setBackgroundColor(Color.BLACK)

        setupBackgroundArtwork()
        setupDivider()
        setupProgressBar()
        setupBottomAnchor()

        setupArtworkImage()
        setupCloseButton()
        setupPlayPauseButton()
        setupTextContainer()
        setupTitle()
        setupSubtitle()
    }


    private fun setupBackgroundArtwork() {
        backgroundArtwork.id = View.generateViewId()

        backgroundArtwork.scaleType = ImageView.ScaleType.CENTER_CROP
        backgroundArtwork.foregroundGravity = Gravity.CENTER

        backgroundArtwork.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )

        // SRC_ATOP draws the filter color only over the image's own non-transparent pixels and
        // leaves transparent areas untouched.
        backgroundArtwork.setColorFilter(
            Color.parseColor("#80000000"),
            PorterDuff.Mode.SRC_ATOP,
        )

        addView(backgroundArtwork)

        ConstraintSet()
            .apply {
                // clone copies every child's current constraints and layout params into the set,
                // including the view just added, so applying the set keeps earlier views'
                // constraints and this view's size and margins; each setup method repeats this
                // clone, connect, apply pattern.
                clone(this@MiniPlayerView)
                connect(backgroundArtwork.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(backgroundArtwork.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(
                    backgroundArtwork.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
                connect(backgroundArtwork.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            .applyTo(this)
    }

    private fun setupCloseButton() {
        closeButton.id = View.generateViewId()

        closeButton.setImageResource(R.drawable.ic_baseline_close)

        closeButton.contentDescription = closeButton.resources.getString(R.string.CloseButtonTitle)

        closeButton.setOnClickListener {
            onClosePressed()
        }

        closeButton.setBackgroundColor(Color.TRANSPARENT)
        val w = DisplayUtils.dp(closeButton.context, 44f)
        val h = DisplayUtils.dp(closeButton.context, 44f)
        closeButton.layoutParams = LayoutParams(w, h).apply {
            marginEnd = DisplayUtils.dp(closeButton.context, 6f)
        }

        addView(closeButton)

        ConstraintSet()
            .apply {
                clone(this@MiniPlayerView)
                // Constraining the top to the progress bar and the bottom to the anchor centres
                // the 44dp button between about 5dp (1dp divider plus 4dp bar) and 65dp; the
                // artwork, play/pause button and text column use the same pair of constraints.
                connect(closeButton.id, ConstraintSet.TOP, progressBar.id, ConstraintSet.BOTTOM)
                connect(closeButton.id, ConstraintSet.BOTTOM, bottomAnchor.id, ConstraintSet.BOTTOM)
                connect(closeButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }.applyTo(this)

    }

    // Invisible view that fixes the height of the player row
    private fun setupBottomAnchor() {
        bottomAnchor.id = View.generateViewId()

        bottomAnchor.visibility = View.INVISIBLE

        bottomAnchor.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 1)

        addView(bottomAnchor)

        ConstraintSet().apply {
            clone(this@MiniPlayerView)
            connect(bottomAnchor.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            // The 1px height from the layout params is replaced here, so the anchor's bottom edge
            // sits 65dp below the parent's top and acts as the lower bound of the row.
            constrainHeight(bottomAnchor.id, DisplayUtils.dp(context, 65f))
        }.applyTo(this)
    }

    private fun setupArtworkImage() {
        artworkImage.id = View.generateViewId()

        artworkImage.setImageResource(R.drawable.podcast)
        // With the round_outline background, clipToOutline clips the loaded artwork to that
        // background's outline shape.
        artworkImage.clipToOutline = true
        artworkImage.setBackgroundResource(R.drawable.round_outline)
        artworkImage.scaleType = ImageView.ScaleType.CENTER_CROP
        artworkImage.foregroundGravity = Gravity.CENTER
        artworkImage.clearColorFilter()

        val w = DisplayUtils.dp(artworkImage.context, 40f)
        val h = DisplayUtils.dp(artworkImage.context, 40f)
        artworkImage.layoutParams = LayoutParams(w, h).apply {
            marginStart = DisplayUtils.dp(artworkImage.context, 8f)
        }

        addView(artworkImage)

        ConstraintSet()
            .apply {
                clone(this@MiniPlayerView)
                connect(artworkImage.id, ConstraintSet.TOP, progressBar.id, ConstraintSet.BOTTOM)
                connect(
                    artworkImage.id,
                    ConstraintSet.BOTTOM,
                    bottomAnchor.id,
                    ConstraintSet.BOTTOM
                )
                connect(artworkImage.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            }
            .applyTo(this)
    }

    private fun setupSubtitle() {
        subtitleText.id = View.generateViewId()

        subtitleText.gravity = Gravity.START
        subtitleText.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

        subtitleText.setTextColor(Color.WHITE)
        subtitleText.textSize = 12f

        subtitleText.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )

        // The title is added first, so the subtitle sits beneath it in the vertical container.
        textContainer.addView(subtitleText)
    }

    private fun setupPlayPauseButton() {
        playPauseButton.id = View.generateViewId()

        playPauseButton.setOnClickListener {
            onPlayPausePressed()
        }

        playPauseButton.setBackgroundColor(Color.TRANSPARENT)
        // The view starts out showing the play icon; setPlaybackState later picks the icon and
        // label from isPlaying.
        playPauseButton.setImageResource(R.drawable.ic_play)

        playPauseButton.layoutParams = LayoutParams(
            DisplayUtils.dp(playPauseButton.context, 44f),
            DisplayUtils.dp(playPauseButton.context, 44f)
        ).apply {
            marginEnd = DisplayUtils.dp(playPauseButton.context, 4f)
        }

        addView(playPauseButton)

        ConstraintSet()
            .apply {
                clone(this@MiniPlayerView)
                connect(
                    playPauseButton.id, ConstraintSet.TOP, progressBar.id, ConstraintSet.BOTTOM
                )
                connect(
                    playPauseButton.id, ConstraintSet.BOTTOM, bottomAnchor.id, ConstraintSet.BOTTOM
                )
                // Chaining the end to the close button's start places this button directly left of
                // it, 4dp apart through its end margin.
                connect(
                    playPauseButton.id, ConstraintSet.END, closeButton.id, ConstraintSet.START
                )
            }
            .applyTo(this)
    }

    private fun setupProgressBar() {
        progressBar.id = View.generateViewId()

        progressBar.setBackgroundColor(Color.TRANSPARENT)

        progressBar.progressTintList = ColorStateList.valueOf(
            Color.WHITE
        )

        val h = DisplayUtils.dp(progressBar.context, 4f)

        progressBar.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, h
        )

        addView(progressBar)

        ConstraintSet()
            .apply {
                clone(this@MiniPlayerView)
                // Only the top is constrained, directly under the divider; the row views hang
                // their tops off this bar's bottom.
                connect(progressBar.id, ConstraintSet.TOP, divider.id, ConstraintSet.BOTTOM)
            }
            .applyTo(this)
    }

    private fun setupTextContainer() {
        textContainer.id = View.generateViewId()

        textContainer.orientation = LinearLayout.VERTICAL
        textContainer.gravity = Gravity.CENTER_VERTICAL

        // A width and height of 0 mean match-constraint, so the column stretches horizontally
        // between the artwork and the play/pause button and vertically between the progress bar
        // and the bottom anchor.
        textContainer.layoutParams = LayoutParams(0, 0).apply {
            marginStart = DisplayUtils.dp(textContainer.context, 12f)
            marginEnd = DisplayUtils.dp(textContainer.context, 4f)
        }

        addView(textContainer)

        ConstraintSet()
            .apply {
                clone(this@MiniPlayerView)
                connect(textContainer.id, ConstraintSet.START, artworkImage.id, ConstraintSet.END)
                connect(
                    textContainer.id,
                    ConstraintSet.END,
                    playPauseButton.id,
                    ConstraintSet.START
                )
                connect(
                    textContainer.id,
                    ConstraintSet.TOP,
                    progressBar.id,
                    ConstraintSet.BOTTOM
                )
                connect(
                    textContainer.id, ConstraintSet.BOTTOM, bottomAnchor.id, ConstraintSet.BOTTOM
                )
            }
            .applyTo(this)
    }

    private fun setupTitle() {
        titleText.id = View.generateViewId()

        titleText.gravity = Gravity.START
        titleText.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

        titleText.setSingleLine()
        titleText.setTextColor(Color.WHITE)
        titleText.textSize = 14f
        // A marquee only scrolls while the view is selected, which setPlayerState toggles to
        // restart it; a repeat limit of -1 keeps it scrolling indefinitely.
        titleText.ellipsize = TextUtils.TruncateAt.MARQUEE
        titleText.marqueeRepeatLimit = -1
        titleText.isHorizontalFadingEdgeEnabled = true

        titleText.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )

        textContainer.addView(titleText)
    }

    private fun setupDivider() {
        divider.id = View.generateViewId()

        divider.setBackgroundColor(Color.parseColor("#74747B"))

        val h = DisplayUtils.dp(divider.context, 1f)
        divider.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, h)

        addView(divider)

        ConstraintSet()
            .apply {
                clone(this@MiniPlayerView)
                connect(divider.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            }
            .applyTo(this)
    }

    /**
     * A null URL resets the thumbnail to the bundled podcast icon and empties the background.
     * Otherwise the custom targets do nothing in onStart and onError, so the placeholder is never
     * shown and a failed load leaves both images as they were.
     */
    private fun setMediaArtworkImage(imageUrl: String?) {
        if (imageUrl == null) {
            artworkImage.setImageResource(R.drawable.podcast)
            backgroundArtwork.setImageDrawable(null)
            return
        }

        val loadingIconRes = R.drawable.podcast

        val loadArtworkImageRequest = ImageRequest.Builder(context)
            .placeholder(loadingIconRes)
            .data(imageUrl)
            .crossfade(true)
            .target(
                object : coil.target.Target {
                    override fun onSuccess(result: Drawable) {
                        artworkImage.setImageDrawable(result)
                    }

                    override fun onError(error: Drawable?) {}
                    override fun onStart(placeholder: Drawable?) {}
                }
            )
            .build()

        // The blurred background is loaded first, then the artwork itself
        val loadBackgroundArtworkImageRequest = ImageRequest.Builder(context)
            .placeholder(loadingIconRes)
            .data(imageUrl)
            .crossfade(true)
            .transformations(listOf(BlurTransformation(25, 0.5F)))
            .target(
                object : coil.target.Target {
                    override fun onSuccess(result: Drawable) {
                        backgroundArtwork.setImageDrawable(result)
                        // Because of this chaining, the thumbnail request is never enqueued when
                        // the blurred load fails.
                        coil.Coil.imageLoader(context).enqueue(loadArtworkImageRequest)
                    }

                    override fun onError(error: Drawable?) {}
                    override fun onStart(placeholder: Drawable?) {}
                }
            )
            .build()

        coil.Coil.imageLoader(context).enqueue(loadBackgroundArtworkImageRequest)
    }

    fun setPlaybackState(state: PlaybackState) {
        playPauseButton.setImageResource(
            if (state.isPlaying)
                R.drawable.ic_pause
            else
                R.drawable.ic_play
        )

        playPauseButton.contentDescription = playPauseButton.resources.getString(
            if (state.isPlaying)
                R.string.PauseButtonTitle
            else
                R.string.PlayButtonTitle
        )

        subtitleText.text = state.minutesText

        // max is set before progress so the new progress is clamped against the new maximum rather
        // than the old one; both values are truncated by toInt.
        progressBar.max = state.progressMax.toInt()
        progressBar.progress = state.progress.toInt()

        // Fills the {minutes} and {seconds} tokens of the resource text from remainingTime's first
        // and second values; for example ("3", "05") yields 3 and 05. A token absent from the text
        // leaves it unchanged.
        progressBar.contentDescription = progressBar.context.getString(R.string.ProgressbarTitle)
            .replace("{minutes}", state.remainingTime.first)
            .replace("{seconds}", state.remainingTime.second)
    }

    /**
     * The artwork is requested on every call; the early return only skips resetting the title and
     * its marquee when the title text is unchanged.
     */
    fun setPlayerState(state: PlayerState) {
        setMediaArtworkImage(state.imageUrl)
        if (state.title == titleText.text) return

        titleText.text = state.title
        // Deselecting and then reselecting after 1000 ms restarts the marquee, so a new title
        // starts scrolling no sooner than a second after it is shown.
        titleText.isSelected = false
        titleText.postDelayed(
            {
                titleText.isSelected = true
            },
            1000
        )
    }

    companion object {
        const val DEFAULT_ELEVATION = 8
    }
}
