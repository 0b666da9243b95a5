package viewmodel

import com.fendator.capacitor.plugin.kvStore.db.AppDatabase
import com.getcapacitor.Bridge
import crypto.AesGcmCrypter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kvstore.AppKey
import offline.DefaultOfflineResourceManager
import repository.KVRepository

/**
 * Runs the plugin's calls one at a time, in the order they come, off the calling thread, and hands
 * each result to its callback.
 */
class KVStoreViewModel(private val repository: KVRepository) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

  private fun run(callback: (KVRepository.Result) -> Unit, block: suspend () -> KVRepository.Result) {
    scope.launch {
      callback(
        try {
          block()
        } catch (exception: Exception) {
          KVRepository.Result.Failure(exception.message ?: exception.toString())
        }
      )
    }
  }

  fun load() {
    scope.launch { runCatching { repository.deleteExpired() } }
  }

  fun setItem(
    key: String,
    value: String,
    encrypt: Boolean,
    handleAssets: Boolean,
    overwriteFiles: Boolean,
    expiresAt: Long?,
    callback: (KVRepository.Result) -> Unit,
  ) = run(callback) { repository.setItem(key, value, encrypt, handleAssets, overwriteFiles, expiresAt) }

  fun getItem(key: String, callback: (KVRepository.Result) -> Unit) = run(callback) { repository.getItem(key) }

  fun hasKey(key: String, callback: (KVRepository.Result) -> Unit) = run(callback) { repository.hasKey(key) }

  fun removeItem(key: String, handleAssets: Boolean, callback: (KVRepository.Result) -> Unit) =
    run(callback) { repository.removeItem(key, handleAssets) }

  companion object {
    fun create(bridge: Bridge): KVStoreViewModel {
      val context = bridge.activity.applicationContext
      return KVStoreViewModel(
        KVRepository(
          AppDatabase.getDatabase(context).kvEntryDao(),
          AesGcmCrypter(AppKey.get(context)),
          DefaultOfflineResourceManager.get(bridge),
        )
      )
    }
  }
}
