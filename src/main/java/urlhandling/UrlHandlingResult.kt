package urlhandling

sealed interface UrlHandlingResult {
    /** The URL cannot be opened; message tells why. */
    data class Error(val message: String) : UrlHandlingResult

    sealed interface Handled : UrlHandlingResult {
        /** Shown in the app's own PDF viewer. */
        data object Pdf : Handled

        /** Downloaded and handed to another app. */
        data object External : Handled
    }
}
