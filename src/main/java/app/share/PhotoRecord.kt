package app.share

import android.graphics.Bitmap
import android.provider.MediaStore

import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import util.TimeProvider
import util.MediaPaths

/**
 * The timestamp is captured once at construction, so the file name and dates agree; use a new
 * record for each image.
 */
class PhotoRecord(
    timestampFormat: DateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
) {
    private val timestampMillis: Long = TimeProvider.now()
    private val timestampText: String = timestampFormat.format(timestampMillis)
    val fileName: String = "IMG_$timestampText.jpg"

    /**
     * DATE_TAKEN is in milliseconds; DATE_ADDED is in seconds, so 12345 ms becomes 12. IS_PENDING 1
     * hides the entry until it is cleared.
     */
    fun buildValues(): Map<String, Any> =
        mapOf(
            MediaStore.Images.Media.MIME_TYPE to "image/jpeg",
            MediaStore.Images.Media.DATE_TAKEN to timestampMillis,
            MediaStore.Images.Media.DATE_ADDED to (timestampMillis / 1000),
            MediaStore.Images.Media.RELATIVE_PATH to MediaPaths.relativePath(),
            MediaStore.Images.Media.IS_PENDING to 1,
            MediaStore.Images.Media.DISPLAY_NAME to fileName
        )

    /**
     * Returns false when nothing was written: a null stream, a failed compression or an exception,
     * which is printed.
     */
    fun compressJpeg(bitmap: Bitmap, stream: OutputStream?): Boolean {
        if (stream == null) return false

        return try {
            val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
            compressed
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
