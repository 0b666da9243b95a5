package encoding

/**
 * Options for reading a whole stream at once.
 */
data class ReadOptions(val encoding: StreamEncoding)
