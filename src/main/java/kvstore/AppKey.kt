/*
 * Returns the same key on every call once one has been stored.
 */
package kvstore

import android.content.Context
import android.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The app's own AES key for stored values and offline files: made once, then kept Base64-encoded
 * in the app's private preferences.
 */
object AppKey {
  private const val PREFERENCES = "kvstore"
  private const val KEY_NAME = "aes_key"

  /**
   * Synchronized so two first callers cannot each generate and store a different key.
   */
  @Synchronized
  fun get(context: Context): SecretKey {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    preferences.getString(KEY_NAME, null)?.let {
      return SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES")
    }
    // A fresh 256-bit key, made only when none is stored.
    val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    // commit writes at once, so the key is stored before it is returned and used.
    preferences.edit().putString(KEY_NAME, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
    return key
  }
}
