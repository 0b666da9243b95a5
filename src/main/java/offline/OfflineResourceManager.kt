/*
 * A stored value may hold several URLs, and keep and delete act on each one found, while the other
 * calls take a single URL; readEncrypted takes a path such as getLocalPath returns.
 */
package offline

/**
 * Files that stored values refer to, kept on the device for offline use, plainly or encrypted.
 */
interface OfflineResourceManager {
  /** True when a copy of the url is kept on the device. */
  fun isOffline(url: String): Boolean

  fun isAvailable(url: String): Boolean

  /** The path of the kept copy of the url (the encrypted one when that is what is kept). */
  fun getLocalPath(url: String): String

  fun isEncrypted(url: String): Boolean

  /** The decrypted bytes of the encrypted file at path, or null when it cannot be read. */
  fun readEncrypted(path: String): ByteArray?

  /** Downloads each http(s) URL in value; false when one of them fails. */
  suspend fun keep(value: String, encrypt: Boolean, overwrite: Boolean): Boolean

  /** Deletes the kept copies of each http(s) URL in value. */
  fun delete(value: String)
}
