/*
 * Downloaded bytes paired with the name taken from the response.
 */
package debug

data class DownloadedFile(val content: ByteArray, val name: String)
