/*
 * Adapts file type resolution to the URL handling interface, so one resolve implementation serves
 * both callers.
 */
package app.filetype

import urlhandling.CustomHandlingUrlIdentifier
import urlhandling.UrlHandlingResult

/**
 * Resolves a URL, with the Content-Type the caller already knows, to a FileType. As a
 * CustomHandlingUrlIdentifier it reports errors with their message, PDFs as handled in the app and
 * the other supported types as handled by another app.
 */
interface FileTypeResolving : CustomHandlingUrlIdentifier {
    /**
     * contentTypeHeader may be null when no header is known.
     */
    fun resolve(url: String, contentTypeHeader: String?): FileType

    /**
     * The mimeType argument is passed on as the content type; a supported kind that is not
     * Internal falls to External.
     */
    override fun identify(url: String, mimeType: String?): UrlHandlingResult =
        when (val fileType = resolve(url, mimeType)) {
            is FileType.Error -> UrlHandlingResult.Error(fileType.message)
            is FileType.Internal -> UrlHandlingResult.Handled.Pdf
            else -> UrlHandlingResult.Handled.External
        }
}
