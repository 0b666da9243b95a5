package tools

import android.content.Context
import android.webkit.WebView

class DebugTools {
    /** Lets the web app be inspected from a desktop browser's developer tools. */
    fun setup(context: Context) {
        WebView.setWebContentsDebuggingEnabled(true)
    }
}
