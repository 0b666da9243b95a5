package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences kept in the app's default shared preferences file.
 */
class ContextPreferences(context: Context) : Preferences {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }
}
