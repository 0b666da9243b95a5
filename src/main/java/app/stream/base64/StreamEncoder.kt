package app.stream.base64

import android.util.Base64

import encoding.ChunkOptions
import encoding.ReadOptions
import encoding.StreamEncoding

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.math.ceil

/**
 * Utility for reading streams as text or Base64, chunk by chunk.
 */
object StreamEncoder {

    /**
     * Calculates the block size for reading and encoding stream.
     * Proper block size range is necessary, because of Base64 encoding algorithm implementation.
     */
    private fun readBlockSize(stream: InputStream, encoding: ChunkOptions, chunkSize: Int): Int {
        val blockSize = minOf(encoding.bufferSize, stream.available())
        val trimmedBlockSize = blockSize.coerceAtMost(chunkSize)
        return when (encoding.encoding) {
            // Rounds down to a multiple of 3, then adds 3, so the block is always a positive
            // multiple of 3 and full blocks encode without padding. For example, 1000 gives 1002,
            // and 999 also gives 1002.
            StreamEncoding.Base64 -> trimmedBlockSize - (trimmedBlockSize % 3) + 3
            else -> trimmedBlockSize
        }
    }

    /**
     * Reads and encodes [InputStream] chunk by chunk.
     *
     * @param stream [InputStream] to be read and encoded.
     * @param encoding [ChunkOptions] with [StreamEncoding] and buffer size
     * @param chunkSize buffer that will be processed. Bigger buffer size will cause a larger memory allocation. Smaller size may cause frequent [onChunk] calls.
     * @param onChunk Function that will be called each time an encoded chunk is received
     */
    suspend fun readAndEncodeChunks(stream: InputStream, encoding: ChunkOptions, chunkSize: Int, onChunk: suspend (String) -> Unit) {
        // Block size is fixed once, from available() at the start.
        val blockSize = readBlockSize(stream, encoding, chunkSize)
        // A charset decoder keeps the bytes of a character cut at the end of a block for the next.
        val decoder = (encoding.encoding as? StreamEncoding.Charset)?.charset?.newDecoder()
            ?.onMalformedInput(CodingErrorAction.REPLACE)?.onUnmappableCharacter(CodingErrorAction.REPLACE)
        var carried = ByteBuffer.allocate(0)
        do {
            val buffer = ByteArray(blockSize)

            // Fewer bytes than blockSize come back only when a read returns no data, so only the
            // last chunk is short.
            val actualBlockSize = readFully(stream, buffer, chunkSize)

            if (actualBlockSize > 0) {
                // Drops the unused tail of a short last block.
                val trimmedBuffer = buffer.take(actualBlockSize).toByteArray()
                // NO_WRAP keeps line breaks out of the Base64, so the chunks join into one
                // encoding.
                val encodedChunk = when (encoding.encoding) {
                    is StreamEncoding.Charset -> {
                        val input = ByteBuffer.allocate(carried.remaining() + actualBlockSize).put(carried).put(trimmedBuffer)
                        input.flip()
                        val text = CharBuffer.allocate(ceil(input.remaining() * decoder!!.maxCharsPerByte()).toInt())
                        decoder.decode(input, text, false)
                        carried = input
                        text.flip().toString()
                    }

                    else ->
                        Base64.encodeToString(trimmedBuffer, Base64.NO_WRAP)
                }
                onChunk(encodedChunk)
            }
        } while (actualBlockSize > 0)
        // Bytes left at the end of the stream are not a whole character; they decode as before.
        if (decoder != null && carried.hasRemaining()) {
            onChunk(decoder.charset().decode(carried).toString())
        }
    }

    /**
     * Function reads the buffer array, waiting for the full array to be read.
     * This function is required because [InputStream.read(buffer: ByteArray): Int][InputStream.read]
     * may return with a not full fulfilled buffer.
     */
    private fun readFully(stream: InputStream, buffer: ByteArray, chunkSize: Int): Int {
        var offset = 0
        do {
            // Each read asks for at most chunkSize bytes, never past the buffer end.
            val requestSize = minOf(buffer.size - offset, chunkSize)
            val bytesRead = stream.read(buffer, offset, requestSize)

            // read returns -1 at end of stream; only positive counts advance the offset.
            if (bytesRead > 0) {
                offset += bytesRead
            }
        } while (bytesRead > 0 && offset < buffer.size)

        return offset
    }

    /**
     * Reads the whole stream at once.
     *
     * @param options [ReadOptions] with encoding.
     * @return Text of this stream decoded with the given charset, or its Base64 encoding otherwise.
     */
    @Throws(IOException::class)
    fun InputStream.readAsString(options: ReadOptions): String =
        when (val encoding = options.encoding) {
            is StreamEncoding.Charset ->
                reader(encoding.charset).use { it.readText() }

            else ->
                Base64.encodeToString(readBytes(), Base64.NO_WRAP)
        }
}
