/*
 * Exposes device and app functions to the web layer as a Capacitor plugin: orientation control,
 * device idiom, signing-key hash and package name, screenshot blocking, telephone dialing, delayed
 * status bar refreshes and window insets. load records whether the activity was locked to
 * portrait, and the orientation methods act only when it was. For screenshots, the plugin writes a
 * preference and a shared helper reads it back and applies FLAG_SECURE on the UI thread. Inset,
 * density and logging values live in the companion, so other code can set them and the plugin
 * reads them without an instance.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.aldiaus.myaldi.android.R
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.FendatorPlugin

import app.hash.Sha256Hasher
import packages.PackageManagerCalls
import prefs.ContextPreferences
import prefs.Preferences

import java.util.Locale

import kotlin.math.abs
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "FendatorSystem", permissions = [])
class FendatorSystem : FendatorPlugin() {
    /**
     * Built on first use rather than at construction, from the activity current at that moment.
     */
    private val apkContent: ApkContent by lazy { ApkContent.create(activity) }

    /**
     * Set in load, and true only when the activity had portrait requested; both orientation
     * methods do nothing while it is false.
     */
    var isPortraitDevice: Boolean = false

    /**
     * Uses the Main dispatcher so applyAppearance runs on the UI thread, and SupervisorJob so one
     * failed job does not cancel the scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var statusBarUpdateJob: Job? = null

    @PluginMethod
    fun disableScrolling(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun allowAnyOrientation(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        call.resolve()
    }

    @PluginMethod
    fun enableValritorLogging(call: PluginCall) {
        // A missing or null enabled value turns logging off.
        isValritorLoggingEnabled = call.getBoolean("enabled") ?: false
        call.resolve()
    }

    @PluginMethod
    fun forcePortrait(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        call.resolve()
    }

    @PluginMethod
    fun getUserInterfaceIdiom(call: PluginCall) {
        val resources = activity.resources
        // The idiom comes from the portrait_only resource, not from screen size: true gives phone,
        // false gives tablet.
        val idiom = if (resources.getBoolean(R.bool.portrait_only)) "phone" else "tablet"
        call.resolve(JSObject().put("idiom", idiom))
    }

    @PluginMethod
    fun getWellKnownConfigOptions(call: PluginCall) {
        val hash: String =
            try {
                // Any exception here, including a missing signer, rejects the call and returns
                // before any data is built.
                apkContent.signature.toByteArray().let { bytes ->
                    Sha256Hasher.hashBytes(bytes, ":")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                call.reject("Failed to retrieve signature")
                return
            }

        val data = JSObject()
        // Locale.ROOT keeps the uppercased hash independent of the device language.
        data.put("androidSigningKeySignature", hash.uppercase(Locale.ROOT))
        data.put("androidPackageName", activity.packageName)

        call.resolve(data)
    }

    @PluginMethod
    fun logoutNotification(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun setScreenshotsEnabled(call: PluginCall) {
        // Stored inverted, because the preference records disabling, so a call with no enable
        // value stores true and blocks screenshots.
        val screenshotsEnabled = call.getBoolean(KEY_SCREENSHOT_ENABLED) ?: false
        getPreferences(activity).putBoolean(PREF_DISABLE_SCREENSHOTS, !screenshotsEnabled)
        applyScreenshotPreference(activity)
        call.resolve()
    }

    /**
     * Returns true when the dial activity starts; on any exception it tries the launch intent
     * instead and returns that result.
     */
    fun fireDialerIntent(url: String): Boolean {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))

        return try {
            fireIntentFromActivity(intent)
            true
        } catch (e: Exception) {
            fireFallbackIntent(url)
        }
    }

    fun fireFallbackIntent(url: String): Boolean {
        val intent = getLaunchIntentForPackage(url)

        return try {
            // Any exception from starting the returned intent makes this return false.
            fireIntentFromActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun fireIntentFromActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    fun getLaunchIntentForPackage(url: String): Intent? {
        // The url is set as data only on a non-null intent.
        return PackageManagerCalls.getLaunchIntentForPackage(activity.packageManager, url)?.also {
            it.setData(Uri.parse(url))
        }
    }

    override fun load() {
        super.load()

        // Captured once, so later orientation calls that change requestedOrientation do not change
        // this flag.
        isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @PluginMethod
    fun openTelephoneUrl(call: PluginCall) {
        // Rejects when url is absent; only tel: URLs reach the dialer.
        val urlString = call.getString("url") ?: return call.reject("Must provide a url to open")

        if (!urlString.startsWith("tel:")) {
            call.reject("Must provide a telephone url")
            return
        }

        val success = fireDialerIntent(urlString)

        // Resolves in both cases; completed tells the caller whether an activity started.
        val data = JSObject().put("completed", success)
        call.resolve(data)
    }

    @PluginMethod
    fun updateStatusBarColor(call: PluginCall) {
        // Cancels any pending run so only the latest request keeps reapplying.
        statusBarUpdateJob?.cancel()

        // The delays run in sequence, so appearance is reapplied at about 100, 300, 800 and 1300
        // ms after launch.
        val delayTimes = listOf(100L, 200L, 500L, 500L)

        statusBarUpdateJob = coroutineScope.launch {
            delayTimes.forEach { delayTime ->
                delay(delayTime)
                // Skips the call if the job was cancelled; delay also stops a cancelled job by
                // throwing.
                if (isActive) {
                    (activity as MainActivity).applyAppearance()
                }
            }
        }

        // Resolves at once, without waiting for the refreshes.
        call.resolve()
    }

    @PluginMethod
    fun getWindowInsets(call: PluginCall) {
        // Reports the stored dp values, not the px ones.
        call.resolve(windowInsetsData(topInsetDp, bottomInsetDp))
    }

    private fun windowInsetsData(topInset: Int, bottomInset: Int): JSObject {
        return JSObject().apply {
            put("topInset", topInset)
            put("bottomInset", bottomInset)
        }
    }

    fun notifyWindowInsetsChanged(topInset: Int, bottomInset: Int) {
        // Pushes the given values to web listeners and leaves the stored fields unchanged.
        notifyListeners("windowInsetsChanged", windowInsetsData(topInset, bottomInset))
    }

    companion object {
        const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"
        const val KEY_SCREENSHOT_ENABLED = "enable"

        /**
         * Shared by every instance in the process and read by the logging extension through
         * isValritorLoggingEnabled.
         */
        private var isValritorLoggingEnabled: Boolean = false
        /**
         * Picked once per process, so all Valritor log lines from one run share this prefix.
         */
        private val sessionIdentifierForLogging: Int = abs(Random.nextInt())

        fun getPreferences(context: Context): Preferences =
            ContextPreferences(context)

        fun applyScreenshotPreference(activity: AppCompatActivity) {
            // Defaults to false, so screenshots stay allowed until a value is stored.
            val disableScreenshots = getPreferences(activity).getBoolean(PREF_DISABLE_SCREENSHOTS, false)
            // Window flags are changed on the UI thread, so callers on any thread can use this
            // helper.
            activity.runOnUiThread {
                applyScreenshotFlag(disableScreenshots, activity)
            }
        }

        private fun applyScreenshotFlag(disableScreenshots: Boolean, activity: AppCompatActivity) {
            // When disableScreenshots is set, FLAG_SECURE blocks screenshots and
            // screen recording.
            if (disableScreenshots) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        /**
         * Pixel and dp insets are separate fields: setting one does not update the other, and
         * nothing here converts between them with screenDensity.
         */
        @JvmField var topInsetPx: Int = 0
        @JvmField var bottomInsetPx: Int = 0

        fun getTopInsetPx(): Int = topInsetPx

        fun getBottomInsetPx(): Int = bottomInsetPx

        /**
         * Stays at 1 until a caller sets it.
         */
        @JvmField var screenDensity: Float = 1f

        val density: Float get() = screenDensity

        fun getScreenDensity(): Float = screenDensity

        fun setScreenDensity(value: Float) {
            screenDensity = value
        }

        @JvmField var topInsetDp: Int = 0
        @JvmField var bottomInsetDp: Int = 0

        fun setTopInsetDp(value: Int) {
            topInsetDp = value
        }

        fun setBottomInsetDp(value: Int) {
            bottomInsetDp = value
        }

        fun isValritorLoggingEnabled(): Boolean = isValritorLoggingEnabled

        fun setTopInsetPx(value: Int) {
            topInsetPx = value
        }

        fun setBottomInsetPx(value: Int) {
            bottomInsetPx = value
        }

        fun getSessionIdentifierForLogging(): Int = sessionIdentifierForLogging
    }
}
