package app.layout.size

import android.content.Context

/**
 * A [SizeResolver] that uses the larger side of the display for both width and height.
 */
class ScreenSizeResolver internal constructor(private val context: Context) : SizeResolver {

    /**
     * Uses the larger display side for both width and height, so the result does not change when
     * the device rotates. For example, 1080x2340 gives Size(2340, 2340).
     */
    override suspend fun resolve(): Size {
        val metrics = context.resources.displayMetrics
        val maxScreenSize = Math.max(metrics.widthPixels, metrics.heightPixels)
        // A zero-sized display would make Pixels throw.
        val dimension = Dimension.Pixels(maxScreenSize)
        return Size(dimension, dimension)
    }

    override fun equals(other: Any?) = this === other || other is ScreenSizeResolver &&
        context == other.context

    override fun hashCode() = context.hashCode()
}
