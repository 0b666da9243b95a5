// Stand-in for the PhotoView library (not served here): a plain ImageView.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * No pinch zoom or panning, unlike PhotoView.
 */
open class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs)
