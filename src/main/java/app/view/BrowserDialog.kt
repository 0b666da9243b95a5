/*
 * Shows one content view in a full-screen dialog and changes that dialog's system bars;
 * showContent must run first, as the other methods act on the dialog it creates.
 */
package app.view

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.aldiaus.myaldi.android.R

/**
 * A full-screen dialog that shows one content view over the activity. With closeButtonEnabled the
 * back key closes it as well.
 */
class BrowserDialog(private val closeButtonEnabled: Boolean) {
    /**
     * Null until showContent runs; the bar methods and handleBackPress do nothing while it is.
     */
    private var dialog: Dialog? = null

    fun showContent(content: View, activity: Activity) {
        // Each call makes a new Dialog and keeps only the newest.
        dialog = Dialog(activity, R.style.BrowserDialog).apply {
            // Without closeButtonEnabled the dialog is not cancelable, so the back key does not
            // close it.
            setCancelable(closeButtonEnabled)
            setContentView(content)
            // Set after setContentView so the window fills the screen whatever size the style
            // gives it.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            show()
        }
    }

    /** Closes the dialog, if it is open. */
    fun handleBackPress() {
        // Dismisses even when the dialog is not cancelable.
        dialog?.dismiss()
    }

    fun showSystemBars() {
        systemBars { show(WindowInsetsCompat.Type.systemBars()) }
    }

    fun hideSystemBars() {
        systemBars { hide(WindowInsetsCompat.Type.systemBars()) }
    }

    private fun systemBars(action: WindowInsetsControllerCompat.() -> Unit) {
        val window = dialog?.window ?: return
        // The controller belongs to the dialog's window, so only the bars over the dialog change,
        // not the activity's.
        WindowCompat.getInsetsController(window, window.decorView).action()
    }
}
