/*
 * Posts debug log entries as JSON to the logs endpoint under AppConfig.backendUrl. log starts
 * sendLogSuspend on the injected dispatcher and ignores its result. sendLogSuspend skips sending
 * when a test environment is detected unless forced, gathers app and device info into a
 * DebugPayload, merges the extra fields and makes a blocking OkHttp call inside withContext. Every
 * failure is logged and turned into false rather than thrown.
 */
package debug

import android.content.Context
import android.os.Build
import androidx.test.platform.app.InstrumentationRegistry
import com.getcapacitor.Logger
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import packages.PackageManagerCalls

/**
 * Utility for sending debug logs to the backend API
 */
class DebugLogger(
    private val client: OkHttpClient,
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    
    /**
     * When set, its result replaces all the environment checks in detectTesting.
     */
    private var testOverride: (() -> Boolean)? = null

    /** Gather app and device info */
    private fun collectAppInfo(context: Context): AppInfo {
        fun String?.orUnknown() = this ?: "Unknown"

        val packageManager = context.packageManager
        val packageName = context.packageName
        // Any failure looking up the package, or a null versionName, gives "Unknown".
        val appVersion = try {
            PackageManagerCalls
                .getPackageInfo(packageManager, packageName, 0)
                .versionName.orUnknown()
        } catch (_: Exception) {
            "Unknown"
        }

        val osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()

        // Manufacturer "Maker" and model "M1" give "Maker M1"; if both are blank the joined " "
        // trims to empty, so the model or "Unknown" is used.
        val deviceModel = listOfNotNull(
            Build.MANUFACTURER,
            Build.MODEL,
        ).joinToString(" ")
            .trim()
            .ifBlank { Build.MODEL.orUnknown() }

        // Short standard-time name of the default zone in the default locale, with the zone ID as
        // fallback.
        val timezone = TimeZone.getDefault()
            .getDisplayName(false, TimeZone.SHORT, Locale.getDefault())
                ?: TimeZone.getDefault().id

        val locale = Locale.getDefault().toLanguageTag()

        return AppInfo(
            version = appVersion,
            osVersion = osVersion,
            osName = "Android",
            device = deviceModel,
            timezone = timezone,
            locale = locale
        )
    }

    private fun detectTesting(): Boolean {
        testOverride?.let { return it() }
        // System property set when running tests
        val hasSystemProp = java.lang.Boolean.getBoolean("IS_TESTING")
        // Robolectric sets the 'robolectric' or 'robolectric.enabled' property
        val hasRobolectric =
            System.getProperty("robolectric") != null ||
            System.getProperty("robolectric.enabled") == "true"

        // AndroidX test instrumentation present
        val hasInstrumentation = try {
            // Looked up reflectively; if the class is absent, or no instrumentation is registered
            // and the call throws, the Throwable catch turns that into false.
            InstrumentationRegistry::class.java
                .getMethod("getInstrumentation")
                .invoke(null) != null
        } catch (_: Throwable) {
            false
        }

        // JUnit 5 presence on classpath
        val cp = System.getProperty("java.class.path") ?: ""
        // Plain substring checks on the class path, so any entry whose name contains either
        // launcher or engine artifact counts.
        val hasJUnit5 = cp.contains("junit-platform-launcher") || cp.contains("junit-platform-engine")

        return hasSystemProp || hasRobolectric || hasInstrumentation || hasJUnit5
    }

    /**
     * Send a log message to the backend debug API
     * @param msg The message to log
     * @param level The log level
     * @param additionalPayload Additional data to be appended to the payload
     * @param forceSend Send even when running under tests
     */
    suspend fun sendLogSuspend(
        msg: String, 
        level: LogLevel, 
        additionalPayload: Map<String, Any>,
        forceSend: Boolean
    ): Boolean = withContext(ioDispatcher) {
        // forceSend bypasses test detection; otherwise a detected test run returns false without
        // touching the network.
        if (!forceSend && detectTesting()) {
            // Silently disabled during tests unless explicitly forced
            return@withContext false
        }
        try {
            val appInfo = collectAppInfo(context)
            val payload = DebugPayload(msg, level.value, appInfo)

            // Convert debug payload to JSON object
            val jsonMap: MutableMap<String, Any> = payload.toMap().toMutableMap()
            
            // Add additional payload fields if provided
            additionalPayload.forEach { (key, value) ->
                if (!jsonMap.containsKey(key)) {
                    // Extra fields never overwrite msg, level or appInfo: with additionalPayload
                    // {"level": "x", "userId": 5} only userId is added.
                    jsonMap[key] = value
                }
            }
            
            // The nested appInfo map becomes a nested JSON object.
            val json = JSONObject(jsonMap).toString()

            // Create request
            val url = "${AppConfig.backendUrl.trimEnd('/')}/api/instrumentation/logs/"
            val requestBody = json.toRequestBody(jsonMediaType)
            // The URL above trims trailing slashes, so a backendUrl with or without an ending '/'
            // gives one slash before api/instrumentation/logs/. An empty backendUrl makes url()
            // throw IllegalArgumentException, which the Throwable branch turns into false.
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Content-Type", "application/json")
                .build()

            // Execute request synchronously on the IO dispatcher context
            val response = client.newCall(request).execute()
            // use closes the response. The status is only logged, so a non-success code still
            // returns true: the result means the call completed, not that it was accepted.
            response.use {
                Logger.debug("DebugApi", "📝 Error logged: ${if (it.isSuccessful) "Success" else "Failed"} (${it.code})")
            }
            true // Successfully executed
        } catch (e: IOException) {
            Logger.debug("DebugApi", "📝❌ Network error: ${e.localizedMessage}")
            false
        } catch (e: JSONException) {
            Logger.debug("DebugApi", "📝❌ JSON error: ${e.localizedMessage}")
            false
        } catch (e: Throwable) {
            Logger.debug("DebugApi", "📝❌ Unexpected error: ${e.localizedMessage}")
            false
        }
    }

    fun log(
        message: String, 
        level: LogLevel, 
        additionalPayload: Map<String, Any> = emptyMap(),
        forceSend: Boolean = false
    ) {
        // Each call creates a new scope that nothing keeps or cancels, so the coroutine runs to
        // completion independently of the caller.
        CoroutineScope(ioDispatcher).launch {
            sendLogSuspend(message, level, additionalPayload, forceSend)
        }
    }
}
