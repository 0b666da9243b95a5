package app.stream.base64

import app.stream.base64.StreamEncoder.readAsString
import encoding.ChunkOptions
import encoding.ReadOptions
import encoding.StreamEncoding
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamEncoderTest {
    private val utf8 = StreamEncoding.Charset(Charsets.UTF_8)

    private fun chunks(bytes: ByteArray, encoding: StreamEncoding, bufferSize: Int, chunkSize: Int) = mutableListOf<String>().also {
        runBlocking { StreamEncoder.readAndEncodeChunks(bytes.inputStream(), ChunkOptions(encoding, bufferSize), chunkSize) { c -> it += c } }
    }

    @Test fun base64ChunksJoinIntoOneEncoding() {
        val bytes = ByteArray(10) { it.toByte() }
        val parts = chunks(bytes, StreamEncoding.Base64, 4, 100)
        assertEquals(2, parts.size)
        assertEquals(Base64.getEncoder().encodeToString(bytes), parts.joinToString(""))
    }

    @Test fun charsetChunksAreCappedByChunkSize() {
        assertEquals(listOf("hello", " worl", "d"), chunks("hello world".toByteArray(), utf8, 1024, 5))
        // A character cut by the chunk end comes whole in the next chunk.
        assertEquals("héllo wörld", chunks("héllo wörld".toByteArray(), utf8, 1024, 2).joinToString(""))
    }

    @Test fun readAsString() {
        assertEquals("héllo", "héllo".toByteArray().inputStream().readAsString(ReadOptions(utf8)))
        assertEquals("aGk=", "hi".toByteArray().inputStream().readAsString(ReadOptions(StreamEncoding.Base64)))
    }
}
