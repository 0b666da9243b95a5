package urlhandling

/** Decides how a document URL is to be handled. */
fun interface CustomHandlingUrlIdentifier {
    fun identify(url: String, mimeType: String?): UrlHandlingResult
}
