package encoding

/**
 * Options for reading a stream chunk by chunk; [bufferSize] caps the size of one chunk.
 */
data class ChunkOptions(val encoding: StreamEncoding, val bufferSize: Int)
