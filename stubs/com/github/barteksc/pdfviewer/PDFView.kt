// Stand-in for the PDF viewer library's PDFView: the served library renders through native code
// that the JVM cannot run, so this plain view checks the document, counts its pages and reports
// through the callbacks; it draws no pages. A document that is no PDF reports an error.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import java.io.File
import java.io.IOException

open class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private var onTapListener: OnTapListener? = null

    var pageCount = 0
        private set

    fun fromFile(file: File) = Configurator { file.readBytes() }

    fun fromBytes(bytes: ByteArray) = Configurator { bytes }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && onTapListener?.onTap(event) == true) return true
        return event.action == MotionEvent.ACTION_DOWN || super.onTouchEvent(event)
    }

    inner class Configurator internal constructor(private val source: () -> ByteArray) {
        private var spacing = 0
        private var onRender: OnRenderListener? = null
        private var onTap: OnTapListener? = null
        private var onError: OnErrorListener? = null

        /**
         * The spacing is stored but never read here, while the library leaves that gap between
         * pages.
         */
        fun spacing(spacing: Int) = apply { this.spacing = spacing }
        fun onRender(listener: OnRenderListener) = apply { onRender = listener }
        fun onTap(listener: OnTapListener) = apply { onTap = listener }
        fun onError(listener: OnErrorListener) = apply { onError = listener }

        /**
         * load calls onRender before it returns, whereas the library decodes the document in the
         * background and reports later.
         */
        fun load() {
            onTapListener = onTap
            val text = try {
                String(source(), Charsets.ISO_8859_1)
            } catch (e: IOException) {
                onError?.onError(e)
                return
            }
            if (!text.startsWith("%PDF")) {
                onError?.onError(IOException("File is not a PDF document"))
                return
            }
            pageCount = PAGE.findAll(text).count()
            onRender?.onInitiallyRendered(pageCount)
        }
    }

    private companion object {
        val PAGE = Regex("/Type\\s*/Page(?![a-zA-Z])")
    }
}
