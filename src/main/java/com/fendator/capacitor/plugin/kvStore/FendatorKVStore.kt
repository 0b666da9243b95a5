/*
 * Exposes a key-value store to JavaScript through Capacitor. Each plugin method reads its
 * arguments from the PluginCall and rejects at once if a required string is absent. Otherwise it
 * hands the work to the view model with a callback that turns a Success result into resolve and a
 * Failure into reject with its message. The view model is created lazily from the bridge, and
 * load() forces that creation when the plugin is loaded.
 */
package com.fendator.capacitor.plugin.kvStore

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import repository.KVRepository
import viewmodel.KVStoreViewModel

@CapacitorPlugin(name = "FendatorKVStore", permissions = [])
class FendatorKVStore : Plugin() {
  /**
   * Lazy, so construction from the bridge waits until the first access, which load() triggers.
   */
  private val viewModel: KVStoreViewModel by lazy {
    KVStoreViewModel.create(bridge)
  }

  @PluginMethod
  fun setItem(call: PluginCall) {
    // An absent key rejects the call and returns before the view model is touched, so the call is
    // settled only once.
    val key = call.getString(KEY_KEY) ?: run {
      call.reject(ERROR_MISSING_KEY)
      return
    }

    val value = call.getString(KEY_VALUE) ?: run {
      call.reject(ERROR_MISSING_VALUE)
      return
    }

    // Optional flags default to false when the caller omits them, while expiresAt is passed on as
    // null if omitted.
    val encrypt = call.getBoolean(KEY_ENCRYPT) ?: false
    val handleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false
    val overwriteFiles = call.getBoolean(KEY_OVERWRITE_FILES) ?: false
    val expiresAt = call.getLong(KEY_EXPIRES_AT)
    // On success the call resolves with no payload.
    viewModel.setItem(key, value, encrypt, handleAssets, overwriteFiles, expiresAt) {
      when (it) {
        is KVRepository.Result.Success -> call.resolve()
        is KVRepository.Result.Failure -> call.reject(it.message)
      }
    }
  }

  @PluginMethod
  fun getItem(call: PluginCall) {
    val key = call.getString(KEY_KEY) ?: run {
      call.reject(ERROR_MISSING_KEY)
      return
    }

    // A Success result carries the value and both timestamps, which are returned under the names
    // value, createdAt and updatedAt.
    viewModel.getItem(key) {
      when (it) {
        is KVRepository.Result.Success -> call.resolve(
          JSObject()
            .put(KEY_VALUE, it.value)
            .put(CREATED_AT, it.createdAt)
            .put(UPDATED_AT, it.updatedAt)
        )

        is KVRepository.Result.Failure -> call.reject(it.message)
      }
    }
  }

  @PluginMethod
  fun hasKey(call: PluginCall) {
    val key = call.getString(KEY_KEY) ?: run {
      call.reject(ERROR_MISSING_KEY)
      return
    }

    // The resolved object always reports hasKey as true. Any Failure, whatever its cause, rejects
    // the call instead of resolving with false.
    viewModel.hasKey(key) {
      when (it) {
        is KVRepository.Result.Success -> call.resolve(
          JSObject()
            .put(HAS_KEY_VALUE, true)
            .put(UPDATED_AT, it.updatedAt)
            .put(CREATED_AT, it.createdAt)
        )

        is KVRepository.Result.Failure -> call.reject(it.message)
      }
    }
  }

  @PluginMethod
  fun removeItem(call: PluginCall) {
    val key = call.getString(KEY_KEY) ?: run {
      call.reject(ERROR_MISSING_KEY)
      return
    }

    // handleAssets defaults to false, as it does in setItem.
    val handleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false
    viewModel.removeItem(key, handleAssets) {
      when (it) {
        is KVRepository.Result.Success -> call.resolve()
        is KVRepository.Result.Failure -> call.reject(it.message)
      }
    }
  }

  /**
   * super.load() runs first, and then reading viewModel here builds it from the bridge before any
   * plugin method uses it.
   */
  override fun load() {
    super.load()
    this.viewModel.load()
  }

  /**
   * These strings are the argument and result field names seen by JavaScript, so renaming one
   * changes the plugin's public API.
   */
  private companion object {
    private const val ERROR_MISSING_KEY = "Key not provided"

    private const val ERROR_MISSING_VALUE = "Value not provided"

    private const val KEY_KEY = "key"

    private const val KEY_VALUE = "value"

    private const val HAS_KEY_VALUE = "hasKey"

    private const val KEY_ENCRYPT = "encrypt"

    private const val KEY_HANDLE_ASSETS = "handleAssets"

    private const val KEY_OVERWRITE_FILES = "overwriteFiles"

    private const val KEY_EXPIRES_AT = "expiresAt"

    private const val CREATED_AT = "createdAt"

    private const val UPDATED_AT = "updatedAt"
  }
}
