/*
 * Connects JavaScript calls to a view model and carries out what the view model asks for.
 * pickFiles saves the call and sends a PickRequest event. The view model emits FilePickerAction
 * values, which performUiAction turns into a prompt, a permission request, a camera capture, a
 * media or file picker, or a resolve or reject of the saved call. Launcher results and permission
 * outcomes go back to the view model as events, which closes the loop. The saved call is shared
 * state: the permission request, the multi-item picker key, resolve and reject all use
 * savedLastCall, so a new pickFiles call replaces it.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.content.pm.PackageManager.FEATURE_CAMERA_ANY
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.CaptureVideo
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.TakePicture
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.fendator.capacitor.plugin.filePicker.viewModel.Failed
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerViewModel
import com.fendator.capacitor.plugin.filePicker.viewModel.FilesReady
import com.fendator.capacitor.plugin.filePicker.viewModel.PhotoChosen
import com.fendator.capacitor.plugin.filePicker.viewModel.PickFiles
import com.fendator.capacitor.plugin.filePicker.viewModel.PickMedia
import com.fendator.capacitor.plugin.filePicker.viewModel.PickerDependencies
import com.fendator.capacitor.plugin.filePicker.viewModel.RequestCamera
import com.fendator.capacitor.plugin.filePicker.viewModel.TakeMedia
import com.fendator.capacitor.plugin.filePicker.viewModel.VideoChosen
import com.fendator.capacitor.plugin.filePicker.viewModel.ViewModelEvent
import contract.PickFilesContract
import dialog.BottomDialogFragment
import media.MediaKind

/**
 * Registers under the JavaScript name FendatorFilePicker, with one permission alias that maps to
 * the camera permission; requestPermission asks for it and cameraPermissionCallback reads it.
 */
@Suppress("unused")
@CapacitorPlugin(
    name = "FendatorFilePicker",
    permissions = [
        Permission(alias = FendatorFilePicker.PERMISSION_CAMERA, strings = [Manifest.permission.CAMERA]),
    ],
)
class FendatorFilePicker : Plugin() {
    companion object {
        const val PERMISSION_CAMERA = "permissionCamera"
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionCallback"
        /**
         * Tag under which the prompt fragment is shown through the fragment manager.
         */
        const val ACTION_SHEET_ID = "capacitorModalsActionSheet"

        // Capacitor options configuration
        const val KEY_FILE_TYPE = "requestedFileType"
        /**
         * Option keys read in pickFiles; any of them may be missing from the call, and that value
         * is handed to the view model as null.
         */
        const val KEY_SOURCE = "source"
        const val KEY_LIMIT = "limit"
        const val KEY_LABEL_HEADER = "promptLabelHeader"
        const val KEY_LABEL_PICK = "promptLabelPick"
        const val KEY_LABEL_RECORD = "promptLabelRecord"

        // Capacitor return object keys
        const val OUT_KEY_FILES = "files"
        /**
         * Each file in a resolved result becomes one object with these four keys, and all of them
         * are wrapped under the files key.
         */
        const val OUT_KEY_PATH = "path"
        const val OUT_KEY_WEB_PATH = "webPath"
        const val OUT_KEY_NAME = "name"
        const val OUT_KEY_MIME_TYPE = "mimeType"
    }

    /**
     * Built on first access, which comes from load's collector or a launcher callback. The camera
     * feature check runs only once, here.
     */
    private val viewModel by lazy {
        FilePickerViewModel(
            hasCamera = activity.packageManager.hasSystemFeature(FEATURE_CAMERA_ANY),
            bridgeSource = PickerDependencies.provideBridgeSource(bridge),
            contextSource = PickerDependencies.provideContextSource(context)
        )
    }

    /**
     * One fragment instance is used for every prompt; its header and options are set again before
     * each show.
     */
    private val bottomDialogFragment: BottomDialogFragment by lazy {
        BottomDialogFragment()
    }

    /**
     * Stay null until load runs; the safe calls in performUiAction then launch nothing.
     */
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    private var takeVideoLauncher: ActivityResultLauncher<Uri>? = null
    private var pickFilesLauncher: ActivityResultLauncher<Array<String>>? = null
    private var pickMediaItemLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    /**
     * Launchers are registered once here, not per call, and each one reports its result to the
     * view model as an event.
     */
    override fun load() {
        super.load()

        // The result launchers are registered when the plugin loads
        pickMediaItemLauncher = bridge.registerForActivityResult(PickVisualMedia()) { result ->
            viewModel.send(ViewModelEvent.Selection(listOf(result)))
        }
        // isMedia = false marks these as document picks, not visual media picks.
        pickFilesLauncher = bridge.registerForActivityResult(PickFilesContract()) { result ->
            viewModel.send(ViewModelEvent.Selection(result, isMedia = false))
        }
        // Both capture contracts return only whether a file was written; the file itself is at the
        // Uri sent in TakeMedia, which this callback does not receive.
        takePictureLauncher = bridge.registerForActivityResult(TakePicture()) { wasTaken ->
            viewModel.send(ViewModelEvent.Captured(wasTaken))
        }
        takeVideoLauncher = bridge.registerForActivityResult(CaptureVideo()) { wasTaken ->
            viewModel.send(ViewModelEvent.Captured(wasTaken))
        }

        // Collects inside the activity's lifecycleScope, so it stops when that lifecycle ends;
        // actions are handled one at a time, in the order they are emitted.
        bridge.launchInActivityScope {
            viewModel.actions.collect { performUiAction(it) }
        }
    }

    fun performUiAction(action: FilePickerAction) {
        when (action) {
            FilePickerAction.Noop -> {}
            is FilePickerAction.ShowPrompt ->
                showMediaPickPrompt(
                    headerLabel = action.headerLabel,
                    pickLabel = action.pickLabel,
                    recordLabel = action.recordLabel,
                    onCancel = { viewModel.send(ViewModelEvent.Prompt.Cancelled) },
                    onItem = { item ->
                        when (item) {
                            // Index 0 is pickLabel and sends PhotoChosen; index 1 is recordLabel
                            // and sends VideoChosen; any other index is ignored.
                            0 -> viewModel.send(PhotoChosen)
                            1 -> viewModel.send(VideoChosen)
                        }
                    },
                )
            is RequestCamera ->
                requestPermission(
                    arrayOf(PERMISSION_CAMERA),
                    savedLastCall,
                    CAMERA_CALLBACK_FUNCTION_NAME,
                )

            is TakeMedia ->
                when (action.kind) {
                    // The camera writes to action.uri; if the launcher was never registered,
                    // nothing happens and the view model gets no Captured event.
                    MediaKind.IMAGE -> takePictureLauncher?.launch(action.uri)
                    MediaKind.VIDEO -> takeVideoLauncher?.launch(action.uri)
                }

            is PickMedia -> {
                // For example, a limit of 0 or 1 uses the single picker registered in load, while
                // a limit of 3 registers a new PickMultipleVisualMedia(3), because that contract
                // takes only limits above one.
                val launcher =
                    if (action.limit <= 1) {
                        pickMediaItemLauncher
                    } else {
                        // Keyed by the call id and registered directly on the registry, so it is
                        // not tied to a lifecycle owner; it unregisters once its result arrives.
                        lateinit var multiLauncher: ActivityResultLauncher<PickVisualMediaRequest>
                        // Declared lateinit so the result callback can unregister the same
                        // launcher it belongs to.
                        multiLauncher = activity.activityResultRegistry.register(
                            savedLastCall.callbackId,
                            PickMultipleVisualMedia(action.limit),
                        ) { result ->
                            multiLauncher.unregister()
                            // The multi picker returns a list that is empty when the user cancels.
                            viewModel.send(ViewModelEvent.Selection(result))
                        }
                        multiLauncher
                    }
                // Null only when the single picker was never registered in load.
                if (launcher != null) {
                    val mediaType =
                        when (action.kind) {
                            // Each request allows only one kind of media, images or videos, never
                            // both.
                            MediaKind.IMAGE -> PickVisualMedia.ImageOnly
                            MediaKind.VIDEO -> PickVisualMedia.VideoOnly
                        }
                    launcher.launch(PickVisualMediaRequest(mediaType))
                }
            }

            is PickFiles -> pickFilesLauncher?.launch(action.mimeTypes)

            is FilesReady -> {
                // Builds one object per file and keeps the order of action.files; an empty list
                // resolves with an empty files array.
                val filesArray =
                    JSArray().also { array ->
                        action.files.forEach { fileOut ->
                            array.put(
                                JSObject().apply {
                                    put(OUT_KEY_PATH, fileOut.path)
                                    put(OUT_KEY_WEB_PATH, fileOut.webPath)
                                    put(OUT_KEY_NAME, fileOut.name)
                                    put(OUT_KEY_MIME_TYPE, fileOut.mimeType)
                                },
                            )
                        }
                    }
                savedLastCall.resolve(
                    JSObject().apply {
                        put(OUT_KEY_FILES, filesArray)
                    },
                )
            }

            is Failed -> savedLastCall.reject(action.message)
        }
    }

    /**
     * Capacitor calls this by the name in CAMERA_CALLBACK_FUNCTION_NAME once the user answers; the
     * outcome is read again from the plugin's permission state, not from the call.
     */
    @PermissionCallback
    fun cameraPermissionCallback(call: PluginCall) {
        viewModel.send(
            if (getPermissionState(PERMISSION_CAMERA) == PermissionState.GRANTED) {
                ViewModelEvent.CameraGranted
            } else {
                ViewModelEvent.CameraDenied
            },
        )
    }

    @PluginMethod
    @Suppress("unused")
    fun pickFiles(call: PluginCall) {
        // Saved before the event is sent, because permission requests, the multi picker key,
        // resolve and reject all read savedLastCall.
        saveCall(call)
        viewModel.send(
            ViewModelEvent.PickRequest(
                call.getString(KEY_FILE_TYPE),
                call.getString(KEY_SOURCE),
                call.getInt(KEY_LIMIT),
                call.getString(KEY_LABEL_HEADER),
                call.getString(KEY_LABEL_PICK),
                call.getString(KEY_LABEL_RECORD),
            ),
        )
    }

    /**
     * Thin wrapper that lets performUiAction ask for permission aliases with a chosen callback
     * name.
     */
    fun requestPermission(
        aliases: Array<String>,
        call: PluginCall,
        callbackName: String,
    ) {
        requestPermissionForAliases(aliases, call, callbackName)
    }

    private fun showMediaPickPrompt(
        headerLabel: String,
        pickLabel: String,
        recordLabel: String,
        onCancel: () -> Unit,
        onItem: (index: Int) -> Unit,
    ) {
        // Options keep their order, so the indices sent to onItem are 0 for pickLabel and 1 for
        // recordLabel.
        bottomDialogFragment.setHeader(headerLabel)
        bottomDialogFragment.setOptions(
            options = listOf(pickLabel, recordLabel),
            onClick = { onItem(it) },
            onCancel = { onCancel() },
        )
        // With no activity or fragment manager, no dialog is shown, so neither onItem nor onCancel
        // reaches the view model.
        activity?.supportFragmentManager?.let { fragmentManager ->
            bottomDialogFragment.show(fragmentManager, ACTION_SHEET_ID)
        }
    }
}
