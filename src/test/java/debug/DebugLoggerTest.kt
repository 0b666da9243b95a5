/*
 * Checks that DebugLogger posts a log entry as JSON to the backend named in AppConfig, and that it
 * gives false when it holds back or cannot reach the server. Each test instance starts its own
 * MockWebServer, and its init block loads a config whose extra section points at that server, so
 * the logger and the assertions share one backend. The send helper makes the suspend call from a
 * blocking test with the same message, level and extras every time and varies only forceSend.
 */
package debug

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DebugLoggerTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val logger = DebugLogger(OkHttpClient(), RuntimeEnvironment.getApplication(), Dispatchers.Unconfined)

    init {
        val extra = """{"backendUrl":"${server.url("/")}","environment":"playground"}"""
        AppConfig.loadConfig("""{"plugins":{"extra":$extra,"FendatorParse":{}}}""".byteInputStream())
    }

    @After fun tearDown() = server.shutdown()

    private fun send(forceSend: Boolean) =
        runBlocking { logger.sendLogSuspend("hello", LogLevel.ERROR, mapOf("msg" to "other", "tab" to 3), forceSend) }

    @Test fun sendLogSuspendPostsJsonToBackend() {
        // The 500 answer shows that any response from the server, even an error status, counts as
        // sent.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("playground", AppConfig.environment)
        assertTrue(send(forceSend = true))
        val request = server.takeRequest()
        assertEquals("POST /api/instrumentation/logs/ HTTP/1.1", request.requestLine)
        val body = JSONObject(request.body.readUtf8())
        // The extra's msg "other" must not replace the message argument "hello", and tab keeps its
        // numeric type in the JSON.
        assertEquals(listOf("hello", "error", 3), listOf(body["msg"], body["level"], body["tab"]))
        assertEquals("Android", body.getJSONObject("appInfo").getString("osName"))
    }

    @Test fun skipsUnderTestsUnlessForced() {
        // Under Robolectric the logger holds back unless forced: the call gives false and the
        // server sees no request at all.
        assertFalse(send(forceSend = false))
        assertEquals(0, server.requestCount)
    }

    @Test fun networkErrorGivesFalse() {
        // With the server gone the connection fails, and that must give false rather than an
        // exception.
        server.shutdown()
        assertFalse(send(forceSend = true))
    }
}
