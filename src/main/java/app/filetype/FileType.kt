/*
 * Types the outcome of resolving a document URL, so callers can branch exhaustively on a supported
 * kind or on an error with a ready-made message.
 */
package app.filetype

/**
 * What the resolver makes of a document URL: a supported type, of which Internal ones open in the
 * app's own viewer, or an error carrying the message the caller is rejected with.
 */
sealed interface FileType {
    /** The kind the app shows itself. */
    sealed interface Internal : FileType

    /**
     * Pdf is the only supported kind that is also Internal; the Office kinds are supported but not
     * Internal.
     */
    sealed interface Supported : FileType {
        data object Pdf : Supported, Internal
        data object Doc : Supported
        data object Ppt : Supported
        data object Xls : Supported
        data object Docx : Supported
        data object Pptx : Supported
        data object Xlsx : Supported
    }

    /**
     * Each error fixes its own message text, so a caller can pass message straight on.
     */
    sealed class Error(val message: String) : FileType {
        /**
         * URL errors are kept apart from Unknown, which stands for a readable URL of an
         * unsupported type.
         */
        sealed class Url(message: String) : Error(message) {
            data object Empty : Url("The url is empty")
            data object Scheme : Url("Only https urls can be opened")
        }

        data object Unknown : Error("The file type is not supported")
    }
}
