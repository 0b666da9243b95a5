/*
 * Checks FileDownloader.download against a local MockWebServer. The file name comes from the
 * Content-Disposition filename when the response has one, else from the last path segment of the
 * URL, and the body becomes the file's content. A 404 and a server that has been shut down both
 * give null instead of an exception.
 */
package debug

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test

class FileDownloaderTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val url = { path: String -> server.url(path).toString() }
    private fun download(url: String) = runBlocking { FileDownloader.download(url, OkHttpClient()) }

    @Test fun nameComesFromHeaderElseFromUrl() {
        server.enqueue(MockResponse().setBody("pdf").setHeader("Content-Disposition", "attachment; filename=\"a b.pdf\""))
        // This response has no Content-Disposition, so the second download must take report.docx
        // from its URL.
        server.enqueue(MockResponse())
        val file = download(url("/x/file"))!!
        assertEquals(listOf("a b.pdf", "pdf"), listOf(file.name, String(file.content)))
        assertEquals("report.docx", download(url("/files/report.docx"))!!.name)
        server.shutdown()
    }

    @Test fun failuresGiveNull() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        assertNull(download(url("/missing.pdf")))
        // The URL is taken while the server runs, so after shutdown it names a port that nothing
        // serves.
        val gone = url("/gone.pdf")
        server.shutdown()
        assertNull(download(gone))
    }
}
