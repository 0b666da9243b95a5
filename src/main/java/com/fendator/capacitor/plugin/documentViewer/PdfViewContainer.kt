/*
 * Shows a PDF inside a full-screen `BrowserDialog` window. `attach` builds a gray frame holding a
 * hidden `PDFView`, a centered spinner and the overlay view. `loadDocument` then renders a file or
 * a byte array into that frame. Every view change is posted to the main looper, so calling
 * `attach` before `loadDocument` keeps them in order. A finished render hides the spinner, shows
 * the pages and fires the callback. Taps toggle the overlay and the system bars, and detaching the
 * `PDFView` leads to `destroy`.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import app.view.BrowserDialog
import view.fadeOut
import view.postToMainLooper

internal class PdfViewContainer(
    private val activity: Activity,
    private val overlayView: ImageOverlayView,
    private val onPdfRenderingFinished: () -> Unit
) {
    private val pdfView: PDFView = PDFView(activity, null)
    private val progressBar: ProgressBar =
        ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
    private val container = FrameLayout(activity)
    private val windowHelper: BrowserDialog = BrowserDialog(closeButtonEnabled = true)

    /**
     * Starts true and flips on each tap in `animateOverlay`.
     */
    private var overlayVisible = true

    fun destroy() {
        postToMainLooper {
            releaseResources()
        }
    }

    /**
     * Clears the shared `currentUrl`, then asks the window helper to handle a back press.
     */
    private fun releaseResources() {
        DocumentViewer.currentUrl = ""

        windowHelper.handleBackPress()
    }

    fun loadDocument(source: DocumentViewer.DocumentSource?) {
        postToMainLooper {
            applySource(source)
        }
    }

    private fun applySource(source: DocumentViewer.DocumentSource?) {
        // Nothing loads until `setUpViews` has added `pdfView` to the container, and nothing loads
        // when the source is null; both cases are silent no-ops.
        if (pdfView.parent != null && source != null) {
            when (source) {
                is DocumentViewer.DocumentSource.Local -> {
                    pdfView.fromFile(source.file)
                }

                is DocumentViewer.DocumentSource.InMemory -> {
                    pdfView.fromBytes(source.bytes)
                }
            }.spacing(5)
                .onRender {
                    fadeOut(progressBar)
                    pdfView.visibility = View.VISIBLE
                    onPdfRenderingFinished.invoke()
                }
                .onTap {
                    toggleOverlay()
                    // Returning true marks the tap as handled.
                    true
                }.load()
        }
    }

    fun attach() {
        postToMainLooper {
            setUpViews()
        }
    }

    private fun setUpViews() {
        container.apply {
            setBackgroundColor(Color.GRAY)
            addView(pdfView)
        }
        pdfView.apply {
            setBackgroundColor(Color.TRANSPARENT)
            gravity = Gravity.CENTER
            // The view stays invisible until the first render, so only the spinner shows on the
            // gray frame.
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // nothing here
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // Detaching the PDF view runs `destroy`, which clears `currentUrl` and calls
                    // `handleBackPress`.
                    destroy()
                }
            })
        }
        container.addView(progressBar)
        progressBar.apply {
            isIndeterminate = true
            visibility = View.VISIBLE
            // The spinner is 80×80 pixels with 40-pixel margins, centered in the frame.
            layoutParams = FrameLayout.LayoutParams(80, 80).apply {
                setMargins(40, 40, 40, 40)
                gravity = Gravity.CENTER
            }
        }
        // It is added last, so it draws above the PDF and the spinner.
        container.addView(overlayView)
        windowHelper.showContent(container, activity)
    }

    /**
     * The hide path fades alpha to 0 over 300 ms and sets INVISIBLE only when the fade ends. The
     * show path makes the view visible first and clears the listener, so a pending hide listener
     * can't make it invisible again.
     */
    private fun animateOverlay() {
        if (overlayVisible) {
            overlayVisible = false
            windowHelper.hideSystemBars()
            overlayView.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        overlayView.visibility = View.INVISIBLE
                    }
                })
        } else {
            overlayVisible = true
            windowHelper.showSystemBars()
            overlayView.visibility = View.VISIBLE
            overlayView.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(null)
        }
    }

    private fun toggleOverlay() {
        postToMainLooper { animateOverlay() }
    }

    /**
     * Builds a container and does nothing else; `attach` must still be called.
     */
    companion object Factory {
        fun create(
            hostActivity: Activity,
            overlayView: ImageOverlayView,
            onPdfRenderingFinished: () -> Unit
        ) = PdfViewContainer(hostActivity, overlayView, onPdfRenderingFinished)
    }
}
