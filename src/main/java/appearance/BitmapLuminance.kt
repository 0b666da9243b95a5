/*
 * Decides whether an image is light or dark from the average luminance of all its pixels.
 */
package appearance

import android.graphics.Bitmap
import android.graphics.Color

object BitmapLuminance {
    private const val LIGHT_THRESHOLD = 0.5

    /** True when the bitmap's average relative luminance is above the middle. */
    fun isLight(bitmap: Bitmap): Boolean {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // A bitmap with no pixels counts as light.
        if (pixels.isEmpty()) return true
        // Each pixel gives a weighted value of red, green and blue from 0 to 1, alpha ignored; a
        // plain grey of 128 gives about 0.502 and counts as light, 127 gives about 0.498 and
        // counts as dark.
        val average = pixels.sumOf { pixel ->
            (0.2126 * Color.red(pixel) + 0.7152 * Color.green(pixel) + 0.0722 * Color.blue(pixel)) / 255
        } / pixels.size
        return average > LIGHT_THRESHOLD
    }
}
