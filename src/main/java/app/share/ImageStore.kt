/*
 * Writes a bitmap into the shared image collection by inserting a pending entry with values from a
 * PhotoRecord, streaming JPEG data into it and then clearing the pending flag.
 */
package app.share

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement

/**
 * Only Int, String and Long values are copied, and values of any other type are skipped without
 * notice.
 */
fun ContentValues.putValues(values: Map<String, Any>): ContentValues = apply {
    values.forEach { (key, value) ->
        when (value) {
            is Int -> put(key, value)
            is String -> put(key, value)
            is Long -> put(key, value)
        }
    }
}

fun ContentValues.markNotPending() {
    put(MediaStore.Images.Media.IS_PENDING, 0)
}

/**
 * Returns null if the insert or the write fails; a failed write leaves the entry pending.
 */
fun Bitmap.saveBitmapToGallery(context: Context, record: PhotoRecord = PhotoRecord()): Uri? {
    val values = ContentValues().putValues(record.buildValues())

    val uri = MAMContentResolverManagement.insert(
        context.contentResolver,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        values
    ) ?: return null

    if (!record.compressJpeg(this, MAMContentResolverManagement.openOutputStream(context.contentResolver, uri))) return null
    // Clearing IS_PENDING after the write makes the entry visible, and the update reuses the same
    // values.
    values.markNotPending()
    MAMContentResolverManagement.update(context.contentResolver, uri, values, null, null)

    return uri
}
