/*
 * A closed set, so a when over StreamEncoding needs no else branch.
 */
package encoding

/**
 * How stream bytes become text: Base64, or decoded with a [java.nio.charset.Charset].
 */
sealed class StreamEncoding {

    object Base64 : StreamEncoding()

    class Charset(val charset: java.nio.charset.Charset) : StreamEncoding()
}
