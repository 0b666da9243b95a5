package redirection

import android.content.Context
import android.content.SharedPreferences

class RedirectionHandlingPreferencesImpl private constructor(
    private val prefs: SharedPreferences
) : RedirectionHandlingPreferences {

    override fun setUseOldHandlingForPushNotifications(useOldHandling: Boolean?) =
        store(KEY_PUSH_NOTIFICATIONS, useOldHandling)

    override fun setUseOldHandlingForLoginTab(useOldHandling: Boolean?) =
        store(KEY_LOGIN_TAB, useOldHandling)

    override fun isRedirectionHandlingEnabled() = !prefs.getBoolean(KEY_LOGIN_TAB, false)

    private fun store(key: String, value: Boolean?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putBoolean(key, value)
        editor.apply()
    }

    companion object {
        private const val PREFS = "redirection_handling"
        private const val KEY_PUSH_NOTIFICATIONS = "useOldHandlingForPushNotifications"
        private const val KEY_LOGIN_TAB = "useOldHandlingForLoginTab"

        fun create(context: Context): RedirectionHandlingPreferences =
            RedirectionHandlingPreferencesImpl(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
