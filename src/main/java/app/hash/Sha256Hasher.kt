/*
 * Computes SHA-256 of UTF-8 text or raw bytes and returns it as lowercase hex.
 */
package app.hash

import java.security.MessageDigest

object Sha256Hasher {
    fun hash(
        input: String,
        separator: String = ""
    ): String =
        hashBytes(input.toByteArray(Charsets.UTF_8), separator)

    fun hashBytes(
        input: ByteArray,
        separator: String
    ): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(input)
            .joinToString(separator) { "%02x".format(it) }
}
