/*
 * Fetches a URL asynchronously with OkHttp and turns the callback into a suspend function. It
 * returns the bytes and a file name, or null when the request fails, the status is not a success,
 * there is no body or reading fails. Cancelling the coroutine cancels the call.
 */
package debug

import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Downloads files over HTTP */
internal object FileDownloader {

    private fun parseFileName(response: Response, originalUrl: String): String {
        val contentDisposition = response.header("Content-Disposition")
        if (contentDisposition != null) {
            // Quotes are optional: attachment; filename="a.pdf" and filename=a.pdf both give
            // a.pdf.
            val regex = "filename=\"?([^\"]+)\"?".toRegex()
            val match = regex.find(contentDisposition)
            if (match != null) {
                return match.groupValues[1]
            }
        }
        // Fallback is everything after the last '/', query included, so .../files/a.zip?v=1 gives
        // "a.zip?v=1".
        return originalUrl.substringAfterLast('/')
    }

    /** Downloads a file and returns the bytes with detected name, or null on failure */
    suspend fun download(
        url: String,
        client: OkHttpClient
    ): DownloadedFile? = suspendCancellableCoroutine { cont ->
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        cont.invokeOnCancellation { call.cancel() }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // After cancellation the continuation is already finished, so it is not resumed
                // again.
                if (cont.isCancelled) return
                cont.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    cont.resume(null)
                    return
                }

                val body = response.body
                if (body == null) {
                    cont.resume(null)
                    return
                }

                try {
                    // The whole body is read into memory; use closes the stream even if reading
                    // throws.
                    val bytes = body.byteStream().use(InputStream::readBytes)
                    if (cont.isCancelled) return
                    cont.resume(DownloadedFile(bytes, parseFileName(response, url)))
                } catch (e: IOException) {
                    cont.resume(null)
                } catch (e: Exception) {
                    cont.resume(null)
                }
            }
        })
    }
}
