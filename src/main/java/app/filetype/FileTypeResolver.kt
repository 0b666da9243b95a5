/*
 * Maps a document URL and an optional Content-Type header to a FileType, or to an error when the
 * URL is empty, is neither https nor offline, or is not recognised. resolve tries a prefix match
 * of the header first, then the URL's extension, then an extension hint inside a query or path
 * segment. That hint is accepted outright for a generic download header; otherwise it is accepted
 * only after a blocking HEAD request returns a matching Content-Type. Fetched types are kept per
 * URL in a companion-level map shared by all instances.
 */
package app.filetype

import com.getcapacitor.Bridge
import com.fendator.capacitor.app.App
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import offline.DefaultOfflineResourceManager
import offline.OfflineResourceManager
import okhttp3.OkHttpClient
import okhttp3.Request

internal class FileTypeResolver(
    private val offlineResourceManager: OfflineResourceManager,
    private val okHttpClient: OkHttpClient,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : FileTypeResolving {
    companion object {
        /**
         * Array order matters: every lookup takes the first matching entry, so an earlier type
         * wins when several could match.
         */
        val fileTypes: Array<FileTypeMetadata> = arrayOf(
            FileTypeMetadata(
                mimetype = "application/pdf",
                fileEnding = "pdf",
                identifier = FileType.Supported.Pdf,
                altMimetypes = listOf()
            ),
            FileTypeMetadata(
                mimetype = "application/msword",
                fileEnding = "doc",
                identifier = FileType.Supported.Doc,
                altMimetypes = listOf("application/doc", "application/ms-doc")
            ),
            FileTypeMetadata(
                mimetype = "application/vnd.ms-powerpoint",
                fileEnding = "ppt",
                identifier = FileType.Supported.Ppt,
                altMimetypes = listOf(
                    "application/mspowerpoint",
                    "application/powerpoint",
                    "application/x-mspowerpoint"
                )
            ),
            FileTypeMetadata(
                mimetype = "application/vnd.ms-excel",
                fileEnding = "xls",
                identifier = FileType.Supported.Xls,
                altMimetypes = listOf(
                    "application/excel",
                    "application/x-excel",
                    "application/x-msexcel"
                )
            ),
            FileTypeMetadata(
                mimetype = "application/vnd.openxmlformats" +
                        "-officedocument.wordprocessingml.document",
                fileEnding = "docx",
                identifier = FileType.Supported.Docx,
                altMimetypes = listOf()
            ),
            FileTypeMetadata(
                mimetype = "application/vnd.openxmlformats" +
                        "-officedocument.presentationml.presentation",
                fileEnding = "pptx",
                identifier = FileType.Supported.Pptx,
                altMimetypes = listOf()
            ),
            FileTypeMetadata(
                mimetype = "application/vnd.openxmlformats" +
                        "-officedocument.spreadsheetml.sheet",
                fileEnding = "xlsx",
                identifier = FileType.Supported.Xlsx,
                altMimetypes = listOf()
            )
        )

        fun findByUrlExtension(url: String): FileType? {
            val normalized = url.lowercase()
            return fileTypes.find { metadata ->
                normalized.endsWith(".${metadata.fileEnding}") ||
                normalized.contains(".${metadata.fileEnding}?") ||
                normalized.contains(".${metadata.fileEnding}#") ||
                normalized.contains(".${metadata.fileEnding};")
            }?.identifier
        }

        fun findMimeType(url: String): String? {
            return fileTypes.find { it.identifier == findByUrlExtension(url) }?.mimetype
        }

        /**
         * Written only after a successful, non-empty response, so a failed lookup is tried again
         * on the next call for that URL.
         */
        private val mimeTypeCache = mutableMapOf<String, String>()

        /**
         * The cast requires the activity's application to be an App, whose HTTP client the
         * resolver reuses.
         */
        fun create(bridge: Bridge): FileTypeResolver {
            val offlineResourceManager = DefaultOfflineResourceManager.get(bridge)

            val app = bridge.activity.application as App

            return FileTypeResolver(
                offlineResourceManager,
                app.httpClient,
            )
        }
    }

    override fun resolve(
        url: String,
        contentTypeHeader: String?
    ): FileType {
        if (url.trim().isEmpty()) {
            return FileType.Error.Url.Empty
        }

        // A non-https URL passes only when the offline resource manager reports it as offline.
        if (!url.startsWith("https://") && !offlineResourceManager.isOffline(url)) {
            return FileType.Error.Url.Scheme
        }

        // This is a case-sensitive prefix test on primary MIME types only, so "application/pdf;
        // charset=binary" still gives Pdf but alternate names are not tried here.
        for (metadata in fileTypes) {
            if (contentTypeHeader != null &&
                contentTypeHeader.startsWith(metadata.mimetype)) {
                return metadata.identifier
            }
        }

        // A recognised extension returns here, so no network request is made.
        findByUrlExtension(url)?.let { return it }

        // A header starting with application/download carries no real type, so the URL hint below
        // decides without a HEAD request.
        val isGenericDownloadType = contentTypeHeader?.startsWith("application/download") == true
        var suggestedMetadata: FileTypeMetadata? = null

        // The file ending may also appear inside query parameters or as a path segment
        for (metadata in fileTypes) {
            if (url.lowercase().contains(".${metadata.fileEnding}&")) {
                suggestedMetadata = metadata
                break
            }

            if (url.lowercase().contains("/${metadata.fileEnding}/")) {
                suggestedMetadata = metadata
                break
            }
        }

        if (suggestedMetadata != null) {
            if (isGenericDownloadType) {
                return suggestedMetadata.identifier
            }

            // This may block on a HEAD request when the URL is not cached yet.
            if (matchesContentType(url, suggestedMetadata)) {
                return suggestedMetadata.identifier
            }
        }

        // This is also reached when the suggested type's fetched content type does not match.
        return FileType.Error.Unknown
    }

    /**
     * Returns true only when the fetched Content-Type exactly equals the primary or an alternate
     * MIME name. A null result, or a value with parameters appended, never matches.
     */
    fun matchesContentType(
        url: String,
        detectedTypeFromUrl: FileTypeMetadata
    ): Boolean {
        val contentType = fetchContentType(url)
        val knownTypes = detectedTypeFromUrl.altMimetypes + detectedTypeFromUrl.mimetype
        return knownTypes.contains(contentType)
    }

    // Sends a HEAD request and caches the lowercased Content-Type per URL
    private fun fetchContentType(url: String): String? {
        if (mimeTypeCache.containsKey(url)) {
            return mimeTypeCache[url]
        }

        val request = Request.Builder()
            .url(url)
            .head()
            .build()

        // runBlocking holds the calling thread until the request on ioDispatcher finishes, and an
        // exception thrown by execute propagates to the caller of resolve.
        return runBlocking {
            withContext(ioDispatcher) {
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@use null
                    }

                    val contentType = response.header("Content-Type")
                        ?.lowercase()

                    // A missing or empty header yields null and is not cached.
                    if (contentType.isNullOrEmpty()) {
                        return@use null
                    }

                    mimeTypeCache[url] = contentType
                    return@use contentType
                }
            }
        }
    }
}
