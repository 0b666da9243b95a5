/*
 * Holds process-wide settings read from a JSON config stream: base app values from the extra
 * plugin object, and notification, server and Firebase values from the parse plugin object.
 * Properties can be read anywhere but only loadConfig assigns them, so readers such as DebugLogger
 * see the empty defaults until it has run.
 */
package debug

import com.getcapacitor.util.JSONUtils as JsonUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * Configuration holder for the application
 */
object AppConfig {
    // App configuration
    var slug: String = ""
        private set
    
    var backendUrl: String = ""
        private set

    var environment: String = ""
        private set
    
    var androidSigningKeySignature: String = ""
        private set

    var server: String = ""
        private set

    var applicationId: String = ""
        private set

    var clientKey: String = ""
        private set
    
    // Android-specific configuration
    var updateNotifications: Boolean = false
        private set
        
    var showNotificationsWhileVisible: Boolean = false
        private set
        
    var backgroundColor: String = "#ffffff"
        private set

    // Firebase configuration
    var firebaseApiKey: String = ""
        private set
    var firebaseApplicationId: String = ""
        private set
    var firebaseProjectId: String = ""
        private set

    /**
     * Load configuration from a JSON stream
     */
    @Throws(IOException::class, JSONException::class)
    fun loadConfig(inputStream: InputStream) {
        // use closes the reader, and with it the caller's stream, once the whole text has been
        // read.
        BufferedReader(InputStreamReader(inputStream)).use { reader ->
            val configJson = reader.readText()
            // Malformed JSON, or a missing plugins, extra or parse plugin object, throws
            // JSONException out of loadConfig; absent individual keys fall back to the defaults
            // given below instead.
            val json = JSONObject(configJson)
            
            // Load plugin configurations
            val plugins = json.getJSONObject("plugins")
            
            // Load base app configuration
            val pluginExtra = plugins.getJSONObject("extra")
            slug = JsonUtils.getString(pluginExtra, "slug", "")
            backendUrl = JsonUtils.getString(pluginExtra, "backendUrl", "")
            environment = JsonUtils.getString(pluginExtra, "environment", "")
            androidSigningKeySignature = JsonUtils.getString(pluginExtra, "androidSigningKeySignature", "")
            
            // Load the parse plugin configuration
            val parseConfig = plugins.getJSONObject("FendatorParse")
            // Dotted keys are read as paths into nested objects, so android.updateNotifications
            // reads parseConfig.android.updateNotifications. Fields are assigned in order, so if
            // the parse plugin object is missing, the four extra values above are already updated
            // while these keep their earlier values.
            updateNotifications = JsonUtils.getBoolean(parseConfig, "android.updateNotifications", false)
            showNotificationsWhileVisible = JsonUtils.getBoolean(parseConfig, "android.showNotificationsWhileVisible", false)
            backgroundColor = JsonUtils.getString(parseConfig, "android.backgroundColor", "#ffffff")
            server = JsonUtils.getString(parseConfig, "server", "")
            applicationId = JsonUtils.getString(parseConfig, "applicationId", "")
            clientKey = JsonUtils.getString(parseConfig, "clientKey", "")
            // Load Firebase configuration
            firebaseApiKey = JsonUtils.getString(parseConfig, "android.firebase.apiKey", "")
            firebaseApplicationId = JsonUtils.getString(parseConfig, "android.firebase.applicationId", "")
            firebaseProjectId = JsonUtils.getString(parseConfig, "android.firebase.projectId", "")
        }
    }

}
