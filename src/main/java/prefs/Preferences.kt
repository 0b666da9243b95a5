package prefs

/**
 * Key-value settings that outlive the process.
 */
interface Preferences {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)
}
