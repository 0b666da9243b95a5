/*
 * Supplies the picker's platform side: a web path from the Capacitor bridge, and a cache-backed
 * source that names capture files, copies picked content into its own folders and looks up mime
 * types by extension.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.getcapacitor.Bridge
import com.getcapacitor.FileUtils
import java.io.File
import java.nio.file.Files
import media.MediaKind
import sharing.contentUriFor

/** Gives a file kept in the app the url that the web view loads it from. */
fun interface BridgeSource {
    fun webPath(file: File): String
}

/** The device side of picking: capture targets and copies of picked content in the app's cache. */
interface ContextSource {
    /** A new empty file for the camera to write into, and the content uri handed to the camera. */
    fun newCaptureFile(kind: MediaKind): Pair<File, Uri>

    /** Copies the content at uri into the cache; throws when it cannot be read. */
    fun copyToCache(uri: Uri): File

    fun mimeType(file: File): String
}

object PickerDependencies {
    /**
     * FileUtils.getPortablePath maps the file uri against the bridge's local url.
     */
    fun provideBridgeSource(bridge: Bridge) = BridgeSource { file ->
        FileUtils.getPortablePath(bridge.context, bridge.localUrl, Uri.fromFile(file))
    }

    fun provideContextSource(context: Context): ContextSource = object : ContextSource {
        // A getter, so every use calls mkdirs and recreates the folder if the cache was cleared.
        private val folder get() = File(context.cacheDir, "picked").apply { mkdirs() }

        override fun newCaptureFile(kind: MediaKind): Pair<File, Uri> {
            val extension = if (kind == MediaKind.IMAGE) "jpg" else "mp4"
            // The capture is named from the current time in milliseconds, with jpg for images and
            // mp4 otherwise.
            val file = File(folder, "capture-${System.currentTimeMillis()}.$extension")
            return file to contentUriFor(context, file)
        }

        override fun copyToCache(uri: Uri): File {
            val resolver = context.contentResolver
            // The display name is preferred; without it, the uri's last segment, then "file"; for
            // example a uri ending in /doc.pdf gives doc.pdf.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            // A folder of its own per copy, so picks with the same name stay apart.
            val file = File(Files.createTempDirectory(folder.toPath(), "copy").toFile(), name)
            // A null stream throws, which FilePickerViewModel turns into Failed.
            val input = resolver.openInputStream(uri) ?: throw IllegalStateException("Cannot read $uri")
            // use closes both streams, also when copying throws.
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            return file
        }

        override fun mimeType(file: File): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
    }
}
