// Stand-in for the Parse Android SDK's installation: a stable installation id, the subscribed
// "channels" and the push token, kept in this device's SharedPreferences.
package com.parse

import android.content.Context
import org.json.JSONArray
import java.util.UUID

class ParseInstallation private constructor(private val context: Context) {
    private val prefs get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val installationId: String
        @Synchronized get() = prefs.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }

    /** The stored list under key, or null when none was ever saved. */
    @Synchronized
    fun <T> getList(key: String): List<T>? {
        val json = prefs.getString(key, null) ?: return null
        val array = JSONArray(json)
        @Suppress("UNCHECKED_CAST")
        return List(array.length()) { array.get(it) as T }
    }

    /** Replaces the stored list under key; false when the device could not store it. */
    @Synchronized
    internal fun saveList(key: String, values: List<Any>): Boolean =
        prefs.edit().putString(key, JSONArray(values).toString()).commit()

    @Synchronized
    internal fun saveString(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        private const val PREFS = "com.parse.installation"
        private const val KEY_ID = "installationId"

        @JvmStatic
        fun getCurrentInstallation(): ParseInstallation = ParseInstallation(Parse.applicationContext())
    }
}
