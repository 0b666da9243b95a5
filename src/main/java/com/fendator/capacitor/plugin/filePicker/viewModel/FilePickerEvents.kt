/*
 * Defines the messages between the file picker plugin and its view model: events in, actions out,
 * each reduced one to one.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri
import media.MediaKind

/** What the plugin tells the view model: the page's request and the answers of pickers and prompts. */
sealed interface ViewModelEvent {
    /**
     * Every field is optional; FilePickerViewModel applies defaults for missing ones.
     */
    data class PickRequest(
        val fileType: String?,
        val source: String?,
        val limit: Int?,
        val headerLabel: String?,
        val pickLabel: String?,
        val recordLabel: String?,
    ) : ViewModelEvent

    /**
     * Null uris are allowed and dropped when the files are copied.
     */
    data class Selection(val uris: List<Uri?>, val isMedia: Boolean = true) : ViewModelEvent

    /**
     * wasTaken false yields an empty result.
     */
    data class Captured(val wasTaken: Boolean) : ViewModelEvent

    sealed interface Prompt : ViewModelEvent {
        data object Cancelled : Prompt
    }

    /**
     * Camera permission granted: the view model then returns TakeMedia.
     */
    data object CameraGranted : ViewModelEvent

    /**
     * Camera permission refused: the view model then returns Failed.
     */
    data object CameraDenied : ViewModelEvent
}

/** The prompt's first option: pick from the device's media. */
data object PhotoChosen : ViewModelEvent

/** The prompt's second option: record with the camera. */
data object VideoChosen : ViewModelEvent

/** What the view model asks the plugin to do. */
sealed interface FilePickerAction {
    data object Noop : FilePickerAction

    /**
     * The labels arrive already defaulted, never null.
     */
    data class ShowPrompt(val headerLabel: String, val pickLabel: String, val recordLabel: String) : FilePickerAction
}

/**
 * Asks for camera permission before any capture.
 */
data object RequestCamera : FilePickerAction

/**
 * uri is where the camera writes the capture.
 */
data class TakeMedia(val kind: MediaKind, val uri: Uri) : FilePickerAction

/**
 * limit is always at least 1.
 */
data class PickMedia(val kind: MediaKind, val limit: Int) : FilePickerAction

class PickFiles(val mimeTypes: Array<String>) : FilePickerAction

/**
 * An empty list means nothing was picked, such as a cancelled prompt.
 */
data class FilesReady(val files: List<PickedFile>) : FilePickerAction

/**
 * message is the text the request fails with.
 */
data class Failed(val message: String) : FilePickerAction

/** A picked file as the page gets it: a copy in the app's cache and the url the web view loads it from. */
data class PickedFile(val path: String, val webPath: String, val name: String, val mimeType: String)
