package repository

import android.util.Base64
import com.fendator.capacitor.plugin.kvStore.db.KVEntry
import crypto.AesGcmCrypter
import crypto.AesGcmEncryptionOutput
import dao.KVEntryDao
import offline.OfflineResourceManager
import result.CryptoResult
import util.TimeProvider

/**
 * Stores values in the kv_entry table; an encrypted value is kept as Base64 of the nonce and the
 * cipher text, joined by ':'.
 */
class KVRepository(
  private val dao: KVEntryDao,
  private val crypter: AesGcmCrypter,
  private val offlineResourceManager: OfflineResourceManager,
) {
  sealed interface Result {
    data class Success(val value: String?, val createdAt: Long, val updatedAt: Long) : Result
    data class Failure(val message: String) : Result
  }

  suspend fun deleteExpired() = dao.deleteExpiredEntries(TimeProvider.now())

  suspend fun setItem(
    key: String,
    value: String,
    encrypt: Boolean,
    handleAssets: Boolean,
    overwriteFiles: Boolean,
    expiresAt: Long?,
  ): Result {
    if (handleAssets && !offlineResourceManager.keep(value, encrypt, overwriteFiles)) {
      return Result.Failure(ERROR_ASSETS)
    }
    val stored = if (encrypt) encrypt(value) ?: return Result.Failure(ERROR_ENCRYPTION) else value
    val now = TimeProvider.now()
    // INSERT OR REPLACE rewrites the whole row, so an update passes the old createdAt on.
    val createdAt = dao.findByKey(key)?.takeUnless { it.isExpired() }?.createdAt ?: now
    dao.insert(KVEntry(key, stored, encrypt, expiresAt, createdAt, now))
    return Result.Success(value, createdAt, now)
  }

  suspend fun getItem(key: String): Result {
    val entry = dao.findByKey(key)?.takeUnless { it.isExpired() } ?: return Result.Failure(ERROR_NOT_FOUND)
    val value = readValue(entry) ?: return Result.Failure(ERROR_DECRYPTION)
    return Result.Success(value, entry.createdAt, entry.updatedAt)
  }

  suspend fun hasKey(key: String): Result {
    val metadata = dao.getMetadata(key, TimeProvider.now()) ?: return Result.Failure(ERROR_NOT_FOUND)
    return Result.Success(null, metadata.createdAt, metadata.updatedAt)
  }

  suspend fun removeItem(key: String, handleAssets: Boolean): Result {
    if (handleAssets) {
      dao.findByKey(key)?.let { readValue(it) }?.let { offlineResourceManager.delete(it) }
    }
    dao.deleteByKey(key)
    return Result.Success(null, 0, 0)
  }

  private suspend fun readValue(entry: KVEntry): String? {
    if (!entry.encrypted) return entry.value
    return try {
      val parts = entry.value.split(SEPARATOR)
      val input = AesGcmEncryptionOutput(Base64.decode(parts[0], Base64.NO_WRAP), Base64.decode(parts[1], Base64.NO_WRAP))
      ((crypter.decrypt(input) as? CryptoResult.Success)?.value as? ByteArray)?.toString(Charsets.UTF_8)
    } catch (exception: Exception) {
      null
    }
  }

  private suspend fun encrypt(value: String): String? {
    val output = (crypter.encrypt(value.toByteArray(Charsets.UTF_8)) as? CryptoResult.Success)?.value
      as? AesGcmEncryptionOutput ?: return null
    return Base64.encodeToString(output.nonce, Base64.NO_WRAP) + SEPARATOR +
      Base64.encodeToString(output.cipherText, Base64.NO_WRAP)
  }

  private companion object {
    const val SEPARATOR = ":"
    const val ERROR_NOT_FOUND = "Key not found"
    const val ERROR_ASSETS = "Assets could not be stored"
    const val ERROR_ENCRYPTION = "Value could not be encrypted"
    const val ERROR_DECRYPTION = "Value could not be decrypted"
  }
}
