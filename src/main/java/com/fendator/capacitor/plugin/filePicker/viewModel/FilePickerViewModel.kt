/*
 * Turns each incoming event into one action synchronously and queues it for the plugin, which
 * reads actions. kind, limit and captureFile carry over between events, so a PickRequest must come
 * before the prompt answers, and CameraGranted before Captured, for those to act on that request.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import media.MediaKind

/**
 * Decides what pickFiles does: "image" or "video" as requestedFileType picks media (source "camera"
 * records, "photos" picks, anything else asks through the prompt); any other type opens the document
 * picker for those comma-separated mime types. Every request ends in FilesReady or Failed.
 */
class FilePickerViewModel(
    private val hasCamera: Boolean,
    private val bridgeSource: BridgeSource,
    private val contextSource: ContextSource,
) {
    /**
     * UNLIMITED, so trySend never has to wait for space and actions queue until collected;
     * receiveAsFlow hands each action to one collector only.
     */
    private val channel = Channel<FilePickerAction>(Channel.UNLIMITED)
    val actions: Flow<FilePickerAction> = channel.receiveAsFlow()

    /**
     * Set by the latest media request and reused by PhotoChosen, VideoChosen and CameraGranted;
     * image and 1 before any request.
     */
    private var kind = MediaKind.IMAGE
    private var limit = 1
    /**
     * The file handed to the camera, kept until Captured arrives.
     */
    private var captureFile: File? = null

    fun send(event: ViewModelEvent) {
        channel.trySend(reduce(event))
    }

    private fun reduce(event: ViewModelEvent): FilePickerAction = when (event) {
        is ViewModelEvent.PickRequest -> request(event)
        PhotoChosen -> PickMedia(kind, limit)
        VideoChosen -> recordRequest()
        // A second CameraGranted before Captured replaces the remembered file.
        ViewModelEvent.CameraGranted -> contextSource.newCaptureFile(kind).let { (file, uri) ->
            captureFile = file
            TakeMedia(kind, uri)
        }
        ViewModelEvent.CameraDenied -> Failed("Camera permission denied")
        ViewModelEvent.Prompt.Cancelled -> FilesReady(emptyList())
        is ViewModelEvent.Captured -> {
            // A capture counts only when the camera reports it taken and the file has bytes;
            // wasTaken true with a 0-byte file yields an empty list.
            val file = captureFile?.takeIf { event.wasTaken && it.length() > 0 }
            // Cleared so a later Captured without a new capture returns nothing.
            captureFile = null
            FilesReady(listOfNotNull(file?.let(::picked)))
        }
        is ViewModelEvent.Selection -> try {
            // One failing copy turns the whole selection into Failed, carrying the exception's
            // message.
            FilesReady(event.uris.filterNotNull().map { picked(contextSource.copyToCache(it)) })
        } catch (e: Exception) {
            Failed("Unable to copy the selected file: ${e.message}")
        }
    }

    private fun request(event: ViewModelEvent.PickRequest): FilePickerAction {
        // Missing, 0 or negative limits become 1; for example -3 gives 1.
        limit = (event.limit ?: 1).coerceAtLeast(1)
        // Matched case-insensitively, so "IMAGE" picks images; the document branch returns early
        // and leaves kind as it was.
        kind = when (event.fileType?.lowercase()) {
            "image" -> MediaKind.IMAGE
            "video" -> MediaKind.VIDEO
            else -> {
                val mimeTypes = event.fileType?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                return PickFiles(mimeTypes.orEmpty().ifEmpty { listOf("*/*") }.toTypedArray())
            }
        }
        // Also case-insensitive; null or any other source shows the prompt.
        return when (event.source?.lowercase()) {
            "camera" -> recordRequest()
            "photos" -> PickMedia(kind, limit)
            else -> FilePickerAction.ShowPrompt(
                event.headerLabel ?: "",
                event.pickLabel ?: "Pick",
                event.recordLabel ?: "Record",
            )
        }
    }

    /**
     * Both the camera source and VideoChosen come here; without a camera the request fails at
     * once.
     */
    private fun recordRequest(): FilePickerAction =
        if (hasCamera) RequestCamera else Failed("No camera available")

    /**
     * Builds the page's view of a file already in the cache.
     */
    private fun picked(file: File) =
        PickedFile(file.absolutePath, bridgeSource.webPath(file), file.name, contextSource.mimeType(file))
}
