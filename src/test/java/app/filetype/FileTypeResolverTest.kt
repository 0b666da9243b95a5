package app.filetype

import com.fendator.capacitor.MainActivity
import java.net.InetAddress
import offline.DefaultOfflineResourceManager
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileTypeResolverTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    /** Sends the resolver's https requests to the local server. */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder()
            .url(chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()).build())
    }.build()
    private val resolver = FileTypeResolver(
        DefaultOfflineResourceManager.get(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge), client)

    @After fun tearDown() = server.shutdown()

    @Test fun contentTypeThenExtension() {
        assertEquals(FileType.Supported.Pdf, resolver.resolve("https://h/download", "application/pdf; charset=binary"))
        assertEquals(FileType.Supported.Pdf, resolver.resolve("https://h/a/File.PDF?x=1", null))
        assertEquals(FileType.Supported.Xlsx, resolver.resolve("https://h/b.xlsx#p", null))
        assertEquals(FileTypeResolver.fileTypes[4].mimetype, FileTypeResolver.findMimeType("https://h/a.docx"))
        assertNull(FileTypeResolver.findMimeType("https://h/a"))
    }

    @Test fun emptyPlainHttpAndUnknownAreErrors() {
        assertEquals(FileType.Error.Url.Empty, resolver.resolve("  ", null))
        assertEquals(FileType.Error.Url.Scheme, resolver.resolve("http://h/a.pdf", null))
        assertEquals(FileType.Error.Unknown, resolver.resolve("https://h/page", "text/html"))
        assertEquals(0, server.requestCount)
    }

    @Test fun queryAndPathHintsWithADownloadTypeNeedNoRequest() {
        assertEquals(FileType.Supported.Xlsx, resolver.resolve("https://h/get?file=r.xlsx&v=2", "application/download"))
        assertEquals(FileType.Supported.Docx, resolver.resolve("https://h/files/docx/42", "application/download"))
        assertEquals(0, server.requestCount)
    }

    @Test fun otherHintsAreCheckedByAHeadRequest() {
        server.enqueue(MockResponse().setHeader("Content-Type", "Application/MS-Doc"))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html"))
        assertEquals(FileType.Supported.Doc, resolver.resolve("https://h/files/doc/1", null))
        assertEquals("HEAD", server.takeRequest().method)
        assertEquals(FileType.Supported.Doc, resolver.resolve("https://h/files/doc/1", null))
        assertEquals(FileType.Error.Unknown, resolver.resolve("https://h/get?file=r.pptx&v=1", null))
        assertEquals(2, server.requestCount)
    }
}
