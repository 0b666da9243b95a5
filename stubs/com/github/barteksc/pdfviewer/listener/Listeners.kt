// Stand-in for the PDF viewer library's listener types (its renderer needs native code that the
// JVM cannot run).
package com.github.barteksc.pdfviewer.listener

import android.view.MotionEvent

fun interface OnRenderListener {
    fun onInitiallyRendered(nbPages: Int)
}

fun interface OnTapListener {
    fun onTap(e: MotionEvent?): Boolean
}

fun interface OnErrorListener {
    fun onError(t: Throwable)
}
