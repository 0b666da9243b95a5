/*
 * Opens documents from URLs: PDFs are shown in an in-app viewer with an overlay, or in an external
 * viewer, and other types are downloaded and handed to an external app. openUrlWithCallback
 * classifies the URL. For PDFs it builds a fresh overlay view model and PdfViewContainer, then
 * runs openDocument in the overlay's scope, which uses an offline copy when one exists and
 * downloads otherwise. The last opened document stays in pendingSource, so the overlay's download
 * and share actions can save or share it. The companion's currentUrl is shared by all instances
 * and stops the same PDF from being reopened until it is cleared.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.app.Activity
import android.app.AlertDialog
import androidx.lifecycle.viewModelScope
import com.aldiaus.myaldi.android.R
import com.getcapacitor.Bridge
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.GalleryOverlayViewModel
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import debug.FileDownloader
import files.DefaultFileCreator
import files.FileCreator
import intents.DefaultViewIntentLauncher
import intents.ViewIntentLauncher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.view.LoadingIndicator
import app.view.LoadingOverlay
import offline.DefaultOfflineResourceManager
import offline.OfflineResourceManager
import okhttp3.OkHttpClient
import plugins.findAnalyticsPlugin
import sharing.FileSharer
import storage.DownloadsStorage
import app.analytics.AnalyticsPresenter
import ui.Toasts
import urlhandling.CustomHandlingUrlIdentifier
import app.filetype.FileTypeResolver
import urlhandling.UrlHandlingResult

class DocumentViewer(
    private val activity: Activity,
    private val fileCreator: FileCreator,
    private val okHttpClient: OkHttpClient,
    private val offlineResourceManager: OfflineResourceManager,
    private val customHandlingUrlIdentifier: CustomHandlingUrlIdentifier,
    private val viewIntentLauncher: ViewIntentLauncher,
    private val analytics: AnalyticsPresenter,
) {

    /**
     * Assigned only in the PDF branch of openUrlWithCallback. openDocument, loadDocument and the
     * overlay actions throw UninitializedPropertyAccessException if that branch has not run.
     */
    private lateinit var internalPdfView: PdfViewContainer
    private lateinit var overlayViewModel: GalleryOverlayViewModel
    /**
     * Lazy, so the loading overlay is built only when a non-animated download first shows it.
     */
    private val loader: LoadingIndicator by lazy { LoadingOverlay(activity) }
    /**
     * Recomputed on each access. Resolved in-memory documents are written here, and clearCache
     * deletes the whole directory.
     */
    private val cacheDir get() = fileCreator.getDirectory(activity.cacheDir, "shared_docs")

    /**
     * Each call to resolve on an InMemory source writes the file again. A null value makes
     * download and share do nothing.
     */
    private var pendingSource: DocumentSource? = null

    sealed interface DocumentSource {
        data class Local(val file: File) : DocumentSource
        data class InMemory(val bytes: ByteArray, val fileName: String) : DocumentSource

        /**
         * A Local source is returned unchanged. An InMemory source is written to cacheDir under
         * fileName, and any exception becomes null, so callers report an error or skip.
         */
        fun resolve(fileCreator: FileCreator, cacheDir: File): Local? = when (this) {
            is Local -> this
            is InMemory -> try {
                Local(fileCreator.writeFile(bytes, cacheDir, fileName))
            } catch (exception: Exception) {
                null
            }
        }
    }

    companion object {
        private const val PDF_MIME_TYPE = "application/pdf"

        /**
         * An empty value means no PDF is marked open. openUrlWithCallback compares against it to
         * ignore repeat requests.
         */
        var currentUrl = ""

        /**
         * JvmOverloads lets Java callers pass only the bridge and get the default file creator and
         * intent launcher.
         */
        @JvmOverloads
        fun create(
            bridge: Bridge,
            fileCreator: FileCreator = DefaultFileCreator(),
            viewIntentLauncher: ViewIntentLauncher = DefaultViewIntentLauncher(bridge.activity),
        ): DocumentViewer {
            return DocumentViewer(
                activity = bridge.activity,
                fileCreator = fileCreator,
                okHttpClient = (bridge.activity.application as App).httpClient,
                offlineResourceManager = DefaultOfflineResourceManager.create(bridge, fileCreator),
                customHandlingUrlIdentifier = FileTypeResolver.create(bridge),
                viewIntentLauncher = viewIntentLauncher,
                analytics = findAnalyticsPlugin(bridge).presenter,
            )
        }
    }

    sealed interface Result {
        data class Error(val message: String) : Result
        data object Success : Result
    }

    /**
     * Returns false if any part of the directory could not be deleted.
     */
    fun clearCache(): Boolean = cacheDir.deleteRecursively()

    /**
     * With animate, the internal viewer is attached before the download and acts as the loading
     * surface. Without it, the loading overlay is shown instead. Offline documents skip both.
     */
    suspend fun openDocument(url: String, animate: Boolean, callback: (Result) -> Unit) {
        if (offlineResourceManager.isAvailable(url)) {
            callback(loadDocument(url))
            return
        }

        if (animate) {
            internalPdfView.attach()
        } else {
            loader.show()
        }

        val download = FileDownloader.download(url, okHttpClient)

        // The loader is hidden before the null check, so it is removed on both success and
        // failure.
        if (!animate) {
            loader.hide()
        }

        if (download == null) {
            // Removes the viewer attached above, so a failed download leaves nothing on screen.
            if (animate) internalPdfView.destroy()
            callback(Result.Error("Unexpected error"))
            return
        }

        val source = DocumentSource.InMemory(download.content, download.name)
        val resolvedSource = source.resolve(fileCreator, cacheDir)
        // This is stored even when null, which clears the previous document so download and share
        // cannot act on stale data.
        pendingSource = resolvedSource

        if (resolvedSource == null) {
            if (animate) internalPdfView.destroy()
            callback(Result.Error("Unexpected error"))
            return
        }

        if (animate) {
            internalPdfView.loadDocument(resolvedSource)
        } else {
            // Non-animated opens try an external PDF app first.
            if (viewIntentLauncher.launch(resolvedSource.file, PDF_MIME_TYPE) == ViewIntentLauncher.LaunchResult.NO_ACTIVITIES_FOUND) {
                // No external viewer is available, so fall back to the internal viewer.
                internalPdfView.attach()
                internalPdfView.loadDocument(resolvedSource)
            } else {
                // Clearing currentUrl after an external handoff lets the same URL be opened again.
                // In the fallback branch it stays set while the viewer is shown.
                currentUrl = ""
            }
        }

        callback(Result.Success)
    }

    /**
     * Uses the offline copy. Encrypted files are read into memory and regular files are used in
     * place. A missing or unreadable file returns an error before the viewer is attached.
     */
    private fun loadDocument(url: String): Result {
        val localPath = offlineResourceManager.getLocalPath(url)

        if (offlineResourceManager.isEncrypted(url)) {
            // Start by requesting the encrypted resource.
            val decryptedBytes = offlineResourceManager.readEncrypted(localPath)
                ?: return Result.Error("Failed to load PDF")

            pendingSource = DocumentSource.InMemory(
                decryptedBytes,
                // Strip the encryption marker from the stored file name.
                fileName = localPath.substringAfterLast('/').replace("_encrypted", ""),
            )
        } else {
            val file = fileCreator.getFile(localPath)

            if (!file.exists()) return Result.Error("Failed to load PDF")

            pendingSource = DocumentSource.Local(file)
        }

        internalPdfView.attach()
        // Both branches above assign pendingSource, so it is non-null here.
        internalPdfView.loadDocument(pendingSource)

        return Result.Success
    }

    /**
     * The toast appears only when a file resolves. The DownloadFinished event and the "Saved"
     * analytics event are sent even when nothing was saved.
     */
    fun downloadFileToDevice() {
        pendingSource?.resolve(fileCreator, cacheDir)?.file?.let { file ->
            val success = DownloadsStorage(activity.contentResolver).save(file, PDF_MIME_TYPE)
            val resId = if (success) R.string.FileDownloadSuccess else R.string.FileDownloadFailure
            Toasts.show(activity, activity.resources.getString(resId))
        }

        overlayViewModel.handleEvent(ImageOverlayEvent.DownloadFinished)
        trackAnalytics(downloadAction = true)
    }

    /**
     * Shows no loader and does not touch currentUrl or pendingSource.
     */
    suspend fun openInExternalApp(url: String, mimeType: String?, callback: (Result) -> Unit) {
        val download = FileDownloader.download(url, okHttpClient)

        if (download == null) {
            callback(Result.Error("Unexpected error"))
            return
        }

        val source = DocumentSource.InMemory(download.content, download.name)
        val file = source.resolve(fileCreator, cacheDir)?.file

        if (file == null) {
            callback(Result.Error("Unexpected error"))
            return
        }

        // An explicit mimeType wins, then a lookup from the URL. If both are missing, an empty
        // string is passed to the launcher.
        val resolvedMimeType = mimeType ?: FileTypeResolver.findMimeType(url).orEmpty()
        val intentResult = viewIntentLauncher.launch(file, resolvedMimeType)

        if (intentResult == ViewIntentLauncher.LaunchResult.NO_ACTIVITIES_FOUND) {
            // The dialog tells the user no app can open the file, and the caller still receives an
            // error.
            AlertDialog.Builder(activity)
                .setTitle(R.string.NoOfficeViewerAppTitle)
                .setMessage(R.string.NoOfficeViewerAppMessage)
                .create()
                .show()

            callback(Result.Error("Unexpected error"))
        } else {
            callback(Result.Success)
        }
    }

    /**
     * The job is tied to the current overlay view model, so it requires overlayViewModel to be
     * set.
     */
    fun launchInOverlayScope(block: suspend () -> Unit): Job {
        return overlayViewModel.viewModelScope.launch { block() }
    }

    /**
     * Opens a document from a remote URL and resets the current URL if opening fails.
     *
     * @param url The URL of the document.
     * @param animate Whether to open the document in the internal viewer right away.
     * @param tracked Whether to track the preview.
     * @param mimeType The MIME type of the document, if available.
     */
    fun openUrl(url: String, animate: Boolean, tracked: Boolean, mimeType: String?) {
        // currentUrl is cleared only on error, so a failed URL can be retried.
        openUrlWithCallback(url, animate, tracked, mimeType) {
            if (it is Result.Error) {
                currentUrl = ""
            }
        }
    }

    fun openUrlWithCallback(
        url: String,
        animate: Boolean,
        tracked: Boolean,
        mimeType: String? = null,
        callback: (Result) -> Unit,
    ) {
        when (val result = customHandlingUrlIdentifier.identify(url, mimeType)) {
            is UrlHandlingResult.Error -> {
                callback(Result.Error(result.message))
                return
            }
            is UrlHandlingResult.Handled.Pdf -> {
                // A repeat request for the open PDF returns without invoking the callback.
                if (currentUrl == url) return

                currentUrl = url

                // The overlay's close action destroys the viewer, and download and share route
                // back to this instance.
                overlayViewModel = GalleryOverlayViewModel.create(
                    { internalPdfView.destroy() },
                    ::downloadFileToDevice,
                    ::shareFile,
                )

                val overlay = ImageOverlayView.create(overlayViewModel, activity)
                // This lambda is passed to PdfViewContainer.create. It sets overlay visibility
                // and, when tracked, records a "Previewed" event.
                internalPdfView = PdfViewContainer.create(activity, overlay) {
                    updateOverlayVisibility(tracked, animate)

                    if (tracked) {
                        trackAnalytics(downloadAction = false)
                    }
                }

                launchInOverlayScope { openDocument(url, animate, callback) }
                return
            }
            else -> Unit
        }

        // Any other document type is opened in an external app.
        CoroutineScope(Dispatchers.Main).launch {
            // Non-PDF results fall through to here. The work runs on a main-thread scope that is
            // not tied to the overlay, because no overlay exists for these types.
            openInExternalApp(url, mimeType, callback)
        }
    }

    /**
     * Does nothing when there is no pending document or writing it fails.
     */
    private fun shareFile() {
        pendingSource?.resolve(fileCreator, cacheDir)?.file?.let { file ->
            FileSharer(activity).share(file)
        }
    }

    private fun updateOverlayVisibility(tracked: Boolean, animate: Boolean) {
        // Equivalent to tracked || !animate. With tracked = false and animate = true, share and
        // title are hidden; in every other combination they are shown.
        val showShareButton = !(!tracked && animate)
        // The title uses the same flag as the share button.
        overlayViewModel.handleEvent(ImageOverlayEvent.ShareVisibilityChanged(showShareButton))
        overlayViewModel.handleEvent(ImageOverlayEvent.TitleVisibilityChanged(showShareButton))
    }

    /**
     * Sends the event name, currentUrl and, for example, "application/pdf: Saved". currentUrl may
     * be empty if it was cleared after an external launch.
     */
    private fun trackAnalytics(downloadAction: Boolean) {
        val action = if (downloadAction) "Saved" else "Previewed"
        analytics.trackSimpleEvent(
            AnalyticsSimpleEvent(
                if (downloadAction) "DOCUMENT_DOWNLOADED" else "DOCUMENT_PREVIEWED",
                currentUrl,
                "$PDF_MIME_TYPE: $action",
                "App",
            ),
        )
    }
}
