package view

import android.os.Handler
import android.os.Looper
import android.view.View

/** Runs block on the main thread, after what is already queued there. */
fun postToMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** Fades the view out and then removes it from the layout. */
fun fadeOut(view: View) {
    view.animate().alpha(0f).withEndAction { view.visibility = View.GONE }
}
