/*
 * Runs code on the application's main thread from any thread.
 */
package app.view

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Runs block at once on the main thread, or posts it there from any other thread.
 */
fun Context.runOnMainThread(block: () -> Unit) {
    // On the main thread block runs before this returns; from any other thread it is posted and
    // runs later.
    if (Looper.myLooper() == mainLooper) block() else Handler(mainLooper).post(block)
}
