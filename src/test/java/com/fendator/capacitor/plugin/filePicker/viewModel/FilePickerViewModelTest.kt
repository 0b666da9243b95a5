/*
 * Checks how FilePickerViewModel maps a PickRequest's type, source and limit to the first
 * FilePickerAction it emits. Each case builds a fresh model, sends one event and takes the first
 * action inside runBlocking. The device stub throws on any use, so every one of these choices must
 * be made without touching files.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import media.MediaKind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class FilePickerViewModelTest {
    private val noDevice = object : ContextSource {
        override fun newCaptureFile(kind: MediaKind): Pair<File, Uri> = error("unused")
        override fun copyToCache(uri: Uri): File = error("unused")
        override fun mimeType(file: File) = error("unused")
    }

    private fun action(type: String?, source: String?, limit: Int?, camera: Boolean = true) = runBlocking {
        FilePickerViewModel(camera, { it.path }, noDevice).run {
            send(ViewModelEvent.PickRequest(type, source, limit, null, null, null))
            actions.first()
        }
    }

    @Test
    fun typeSourceAndLimitChooseTheAction() {
        // A comma-separated type is split and trimmed into separate mime types, and a document
        // type keeps the file picker even when the source is camera.
        assertArrayEquals(arrayOf("application/pdf", "text/plain"), (action("application/pdf, text/plain", "camera", 4) as PickFiles).mimeTypes)
        assertArrayEquals(arrayOf("*/*"), (action(null, null, null) as PickFiles).mimeTypes)
        // Type matching ignores case, a limit of 0 becomes 1, and a media type with no source
        // gives a prompt with an empty title and Pick and Record choices.
        assertEquals(PickMedia(MediaKind.VIDEO, 5), action("Video", "photos", 5))
        assertEquals(PickMedia(MediaKind.IMAGE, 1), action("image", "photos", 0))
        assertEquals(RequestCamera, action("image", "camera", null))
        assertEquals(Failed("No camera available"), action("image", "camera", null, camera = false))
        assertEquals(FilePickerAction.ShowPrompt("", "Pick", "Record"), action("video", null, 2))
    }
}
