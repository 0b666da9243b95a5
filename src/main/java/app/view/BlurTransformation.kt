/*
 * Makes a blurred copy of a Coil image: the input is scaled by sampling, its pixels are copied
 * out, every row and then every column is box-blurred in place, and a new ARGB_8888 bitmap is
 * built from the result, so the input bitmap is left as it is.
 */
package app.view

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Blurs the image: it is scaled down by sampling, then box-blurred with radius (in pixels of the
 * scaled image) along rows and columns.
 */
class BlurTransformation(private val radius: Int, private val sampling: Float) : Transformation {

    /**
     * radius and sampling are part of the key, so results with other settings are never taken from
     * Coil's cache for this one.
     */
    override val cacheKey: String = "${BlurTransformation::class.java.name}-$radius-$sampling"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // For example, a 1000 by 600 image at sampling 0.1 becomes 100 by 60; max keeps at least
        // one pixel when sampling rounds a side to 0.
        val width = max(1, (input.width * sampling).roundToInt())
        val height = max(1, (input.height * sampling).roundToInt())
        // Filtering is on so the downscale smooths rather than skips pixels.
        val scaled = Bitmap.createScaledBitmap(input, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        // Rows use step 1 from each row start, columns use step width from each column start; the
        // column pass reads the row-blurred values, so the two passes give a square box blur.
        for (y in 0 until height) blur(pixels, y * width, 1, width)
        for (x in 0 until width) blur(pixels, x, width, height)
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    // Replaces each of count pixels (from start, step apart) by the mean of its 2 * radius + 1
    // neighbours, the edge pixels repeated beyond the ends.
    private fun blur(pixels: IntArray, start: Int, step: Int, count: Int) {
        // The line is copied first because pixels is overwritten as the window moves, and the sums
        // need the unblurred values.
        val line = IntArray(count) { pixels[start + it * step] }
        val window = 2 * radius + 1
        // One running sum per byte of the ARGB int: c 0 is blue, 1 green, 2 red, 3 alpha.
        val sums = IntArray(4)
        fun add(pixel: Int, sign: Int) {
            for (c in 0..3) sums[c] += sign * ((pixel ushr (c * 8)) and 0xFF)
        }
        // The first window is centred on index 0, with clamped indices; with radius 2 it sums
        // line[0] three times, then line[1] and line[2].
        for (i in -radius..radius) add(line[i.coerceIn(0, count - 1)], 1)
        for (i in 0 until count) {
            // Each channel's mean is truncated by integer division and shifted back into its byte;
            // with radius 0 the window is 1 and the pixel stays as it is.
            pixels[start + i * step] = (0..3).sumOf { c -> (sums[c] / window) shl (c * 8) }
            // The window slides one step: the pixel leaving on the left is taken out and the one
            // entering on the right is added, again clamped at the ends.
            add(line[(i - radius).coerceIn(0, count - 1)], -1)
            add(line[(i + radius + 1).coerceIn(0, count - 1)], 1)
        }
    }
}
