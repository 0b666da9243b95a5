/*
 * Puts one overlay view over the activity on show and takes it off on hide; the view is built once
 * and reused, so calls can repeat in any order.
 */
package app.view

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/** A dimmed full-screen layer with a spinner, laid over the activity's content. */
class LoadingOverlay(private val activity: Activity) : LoadingIndicator {
    /**
     * Built on first use and kept, so every show attaches the same view.
     */
    private val overlay by lazy {
        FrameLayout(activity).apply {
            // 0x66 is the alpha byte, so the black shows at about 40 percent over the content.
            setBackgroundColor(0x66000000)
            // Clickable so touches stop at the overlay and do not reach the content below.
            isClickable = true
            addView(ProgressBar(activity), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun show() {
        // Added only when not attached, so repeated show calls do not stack overlays.
        if (overlay.parent == null) {
            activity.addContentView(overlay, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Removes the overlay from whatever parent holds it; does nothing when it is not shown.
     */
    override fun hide() {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
    }
}
