package security

import android.content.Context

/**
 * The website's auth type as stored for this app (2 = authenticated); 0 until one is stored.
 */
object WebsiteSecurity {
    const val PREFS_NAME = "website_security"
    const val KEY_AUTH_TYPE = "authType"

    fun getWebsiteAuthType(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_AUTH_TYPE, 0)
}
