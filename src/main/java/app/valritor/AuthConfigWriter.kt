/*
 * Writes, checks and deletes an MSAL JSON configuration in the app's private files directory.
 * writeConfig builds a single-account, single-tenant configuration from a client id and a tenant
 * id and writes it to the path that configFile computes. configExists and deleteConfig work on
 * that same path.
 */
package app.valritor

import android.content.Context
import android.net.Uri
import debug.AppConfig
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AuthConfigWriter(private val context: Context) {

    @Throws(IOException::class, JSONException::class)
    fun writeConfig(clientId: String, tenantId: String): File {
        val signatureHash = AppConfig.androidSigningKeySignature
        // Uri.encode percent-escapes characters such as '/', '+' and '=' in the signature hash, so
        // the hash fits as one path segment after the package name.
        val redirectUri = "msauth://${context.packageName}/${Uri.encode(signatureHash)}"

        val config = JSONObject().apply {
            put("client_id", clientId)
            put("redirect_uri", redirectUri)
            put("authorization_user_agent", "DEFAULT")
            put("account_mode", "SINGLE")
            put("broker_redirect_uri_registered", true)
            put("authorities", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "AAD")
                    put("audience", JSONObject().apply {
                        put("type", "AzureADMyOrg")
                        put("tenant_id", tenantId)
                    })
                })
            })
        }

        val configFile = configFile()
        // toString(2) indents the JSON by two spaces, and writeText replaces any earlier file.
        configFile.writeText(config.toString(2))
        return configFile
    }

    fun deleteConfig(): Boolean {
        val configFile = configFile()
        // A missing file counts as already deleted, so the call returns true.
        if (!configFile.exists()) {
            return true
        }
        return configFile.delete()
    }

    fun configExists(): Boolean {
        return configFile().exists()
    }

    fun configFile(): File {
        return File(context.filesDir, "auth_config.json")
    }
}
