/*
 * Downloads the URLs found in a stored value through the app's OkHttp client, writes each as a
 * plain or AES-GCM encrypted file, and answers lookups by URL from file names alone. Every method
 * derives names from plainName, so one URL always maps to the same two possible files, and keep
 * deletes both before writing one.
 */
package offline

import app.hash.Sha256Hasher
import com.fendator.capacitor.app.App
import com.getcapacitor.Bridge
import crypto.AesGcmCrypter
import crypto.AesGcmEncryptionOutput
import files.DefaultFileCreator
import files.FileCreator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kvstore.AppKey
import okhttp3.OkHttpClient
import okhttp3.Request
import result.CryptoResult

/**
 * Keeps each file under the app's files directory, named by the SHA-256 of its URL and the URL's
 * file name; an encrypted copy has "_encrypted" appended and holds the 12-byte nonce, then the
 * cipher text.
 */
class DefaultOfflineResourceManager(
  private val filesDir: File,
  private val fileCreator: FileCreator,
  private val httpClient: OkHttpClient,
  private val crypter: AesGcmCrypter,
) : OfflineResourceManager {
  /**
   * Goes through getDirectory on each access, so the directory is created again if it was removed.
   */
  private val directory get() = fileCreator.getDirectory(filesDir, DIRECTORY)

  /**
   * For a URL whose last segment is 'my file.pdf' followed by '?v=2', this gives the URL's hash,
   * an underscore and 'my_file.pdf'; the hash covers the whole URL, so query variants get separate
   * files.
   */
  private fun plainName(url: String): String {
    val name = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
    return "${Sha256Hasher.hash(url)}_$name"
  }

  private fun plainFile(url: String) = File(directory, plainName(url))

  private fun encryptedFile(url: String) = File(directory, plainName(url) + ENCRYPTED_MARKER)

  override fun isOffline(url: String): Boolean = isAvailable(url)

  override fun isAvailable(url: String): Boolean = plainFile(url).exists() || isEncrypted(url)

  /**
   * Prefers the encrypted file; when neither exists the path still points at the plain name.
   */
  override fun getLocalPath(url: String): String =
    (if (isEncrypted(url)) encryptedFile(url) else plainFile(url)).absolutePath

  override fun isEncrypted(url: String): Boolean = encryptedFile(url).exists()

  /**
   * A file shorter than 12 bytes, a read error or a failed decryption all give null; runBlocking
   * holds the caller until decryption finishes.
   */
  override fun readEncrypted(path: String): ByteArray? = try {
    val bytes = fileCreator.getFile(path).readBytes()
    val input = AesGcmEncryptionOutput(bytes.copyOfRange(0, NONCE_SIZE), bytes.copyOfRange(NONCE_SIZE, bytes.size))
    (runBlocking { crypter.decrypt(input) } as? CryptoResult.Success)?.value as? ByteArray
  } catch (exception: Exception) {
    null
  }

  override suspend fun keep(value: String, encrypt: Boolean, overwrite: Boolean): Boolean {
    for (url in urlsIn(value)) {
      // Without overwrite, a URL with either copy present is skipped.
      if (!overwrite && isAvailable(url)) continue
      // A failed download ends the whole call with false; files written for earlier URLs stay.
      val bytes = download(url) ?: return false
      val content = if (encrypt) {
        // Any result other than a Success holding an AesGcmEncryptionOutput counts as failure.
        val output = (crypter.encrypt(bytes) as? CryptoResult.Success)?.value as? AesGcmEncryptionOutput
          ?: return false
        output.nonce + output.cipherText
      } else {
        bytes
      }
      // Removing both forms first leaves only the newly written form for the URL.
      delete(url)
      withContext(Dispatchers.IO) {
        fileCreator.writeFile(content, directory, if (encrypt) plainName(url) + ENCRYPTED_MARKER else plainName(url))
      }
    }
    return true
  }

  override fun delete(value: String) {
    for (url in urlsIn(value)) {
      plainFile(url).delete()
      encryptedFile(url).delete()
    }
  }

  /**
   * A non-2xx status, a missing body and any exception all give null.
   */
  private suspend fun download(url: String): ByteArray? = withContext(Dispatchers.IO) {
    try {
      httpClient.newCall(Request.Builder().url(url).build()).execute().use {
        if (it.isSuccessful) it.body?.bytes() else null
      }
    } catch (exception: Exception) {
      null
    }
  }

  /**
   * URL_PATTERN ends a URL at whitespace, a quote, an angle bracket or a backslash, so URLs inside
   * JSON or HTML strings come out without their delimiters.
   */
  private fun urlsIn(value: String) = URL_PATTERN.findAll(value).map { it.value }.toList()

  companion object {
    private const val DIRECTORY = "offline"
    private const val ENCRYPTED_MARKER = "_encrypted"
    private const val NONCE_SIZE = 12
    private val URL_PATTERN = Regex("https?://[^\\s\"'<>\\\\]+")

    fun get(bridge: Bridge): OfflineResourceManager = create(bridge, DefaultFileCreator())

    // Every manager built here gets a crypter over the same app-wide AppKey.
    fun create(bridge: Bridge, fileCreator: FileCreator): OfflineResourceManager {
      val context = bridge.activity.applicationContext
      return DefaultOfflineResourceManager(
        context.filesDir,
        fileCreator,
        (bridge.activity.application as App).httpClient,
        AesGcmCrypter(AppKey.get(context)),
      )
    }
  }
}
