/*
 * Capacitor plugin that drives in-app modal web tabs, a Custom Tabs login flow and per-site
 * permission requests, and reports tab events to JavaScript listeners. Modal tabs are created by
 * open, stored under the open call's callbackId, and later looked up by the tabId argument in
 * getTabModal. The login flow stores its id and URL in openLoginTab, then waits for a redirect
 * intent through handleOnNewIntent or through setPendingIntent followed by handleOnStart, and
 * reports the result through notifyLoginTabClosed. The static instance used by fireEvent exists
 * only after handleOnStart has run.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabsIntent
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.microsoft.intune.mam.client.app.MAMComponents
import com.fendator.capacitor.plugin.FendatorPlugin
import com.fendator.capacitor.plugin.system.log
import debug.DebugLogger
import redirection.RedirectionHandlingPreferences
import redirection.RedirectionHandlingPreferencesImpl
import java.util.WeakHashMap

@CapacitorPlugin(
    name = "FendatorTabs",
    permissions = [
        Permission(alias = FendatorTabs.PERMISSION_FINE_LOCATION, strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]),
        Permission(alias = FendatorTabs.PERMISSION_COARSE_LOCATION, strings = [Manifest.permission.ACCESS_COARSE_LOCATION]),
        Permission(alias = FendatorTabs.PERMISSION_CAMERA, strings = [Manifest.permission.CAMERA])
    ]
)
class FendatorTabs : FendatorPlugin() {

    /**
     * Each value is the event name passed to notifyListeners, so JavaScript subscribes using these
     * strings.
     */
    enum class TabEvent(val value: String) {
        CLOSED("closed"),
        BUTTON_PRESSED("buttonPressed"),
        LOAD_STARTED("loadStarted"),
        LOAD_FINISHED("loadFinished"),
        LOAD_ERROR("loadError")
    }

    companion object {
        private var _instance: FendatorTabs? = null

        /**
         * Throws if called before any handleOnStart has stored the plugin, so fireEvent fails
         * until then.
         */
        fun getInstance(): FendatorTabs {
            if (_instance == null) {
                throw Exception("TabsPlugin not initialized!")
            }
            return _instance!!
        }

        const val PLUGIN_NAME = "FendatorTabs"
        const val PERMISSION_FINE_LOCATION = "permissionFineLocation"
        const val PERMISSION_COARSE_LOCATION = "permissionCoarseLocation"
        const val LOCATION_CALLBACK_FUNCTION_NAME = "locationPermissionsCallback"
        const val PERMISSION_CAMERA = "permissionCamera"
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionsCallback"
        /**
         * Both permission checks share this one list, so a URL that gets a camera request is also
         * flagged for location in requestPermissionsIfNeeded.
         */
        private val URL_PREFIX_ALLOW_LIST_CAMERA_PERM = listOf("https://app.greatdayhr.com/")
        private val URL_PREFIX_ALLOW_LIST_LOCATION_PERM = URL_PREFIX_ALLOW_LIST_CAMERA_PERM

        /**
         * Forwards the event to all registered listeners
         * @param call plugin call whose id identifies the tab
         * @param event type of tab event for which the event is sent
         * @param data result data sent with the event
         */
        fun fireEvent(call: PluginCall, event: TabEvent, data: JSObject) {
            // Wraps the data as {tabId, result}, the same shape notifyLoginTabClosed sends for the
            // login tab.
            val ret = JSObject()
            ret.put("tabId", call.callbackId)
            ret.put("result", data)
            getInstance().notifyListeners(event.value, ret)
        }
    }

    /**
     * Keys are the callbackId of the open call; that value is the tabId that every later method
     * expects.
     */
    val modalViews = WeakHashMap<String, ModalViewManager>()

    @PluginMethod
    fun open(call: PluginCall) {
        // The name passed here matches the @ActivityCallback method pickFileResult, which receives
        // file picker results.
        val tab = ModalViewManager(this, "pickFileResult")
        modalViews[call.callbackId] = tab
        // The modal is created on the UI thread, but it is stored in modalViews beforehand, so
        // calls made right after open can find it.
        bridge.executeOnMainThread {
            tab.openModal(call, getTabUserAgent(call))
        }
    }

    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("`url` not provided")
            return
        }

        // On null, getTabModal has already rejected the call, so the method only returns here.
        val tabModal = getTabModal(call) ?: return
        bridge.executeOnMainThread {
            tabModal.webView.loadUrl(url)
            call.resolve()
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        val tabModal = getTabModal(call) ?: return
        // The call resolves without waiting for the asynchronous close to finish.
        tabModal.closeModalAsync()
        call.resolve()
    }

    @PluginMethod
    fun setTitle(call: PluginCall) {
        val tabModal = getTabModal(call) ?: return
        val title = call.getString("title")
        if (title == null) {
            call.reject("`title` not provided")
            return
        }

        tabModal.setTitle(title)
        call.resolve()
    }

    @PluginMethod
    fun setRightButton(call: PluginCall) {
        val tabModal = getTabModal(call) ?: return
        val title = call.getString("title")
        val icon = call.getString("icon")
        if (title == null && icon == null) {
            call.reject("`title` or `icon` should be provided")
            return
        }

        // Both keys are put even when one is null, so updateRightButton receives whichever of
        // title or icon was given.
        val config = JSObject()
            .put("title", title)
            .put("icon", icon)

        bridge.executeOnMainThread {
            tabModal.updateRightButton(config)
            call.resolve()
        }
    }

    @PluginMethod
    fun openLoginTab(call: PluginCall) {
        // The URL is trimmed first, so a value made only of whitespace is rejected as missing.
        val url = call.getString("url")?.trim()
        if (url.isNullOrEmpty()) {
            call.reject("url parameter of call is missing")
            return
        }
        debugApi.log("openLoginTab with url: $url")
        // Resetting these clears state left by an earlier login, so a stale intent or handled flag
        // does not affect this one.
        pendingIntent = null
        isIntentHandled = false
        loginTabId = call.callbackId
        loginTabUrl = url

        CustomTabsIntent.Builder()
            .build()
            .apply {
                launchUrl(activity, Uri.parse(url))
            }
        // The tabId returned here equals loginTabId, which later identifies the closed event for
        // this login.
        val ret = JSObject().put("tabId", call.callbackId)
        call.resolve(ret)
    }

    private var pendingIntent: Intent? = null

    private val redirectionHandlingPreferences: RedirectionHandlingPreferences by lazy {
        RedirectionHandlingPreferencesImpl.create(context)
    }

    private val debugApi: DebugLogger by lazy {
        app.debugLogger
    }

    /**
     * This path runs when a redirect reaches the already-running activity; handleLoginTabIntent
     * ignores intents without data.
     */
    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)
        sendValritorLogForIntent(intent, "received new intent in handleOnNewIntent")
        handleLoginTabIntent(intent)
    }

    var loginTabId: String? = null
    var loginTabUrl: String? = null

    // flag to prevent intent from being handled or captured more than once
    private var isIntentHandled = false

    override fun handleOnStart() {
        super.handleOnStart()
        _instance = this

        // A stored intent is replayed only when redirection handling is disabled, and it is
        // cleared either way so it is processed at most once.
        if (!redirectionHandlingPreferences.isRedirectionHandlingEnabled() && pendingIntent != null) {
            if (!isIntentHandled) {
                sendValritorLogForIntent(pendingIntent, "handling intent in handleOnStart")
                handleLoginTabIntent(pendingIntent)
            }
            pendingIntent = null
        }

        // Log Valritor state on app startup
        val isManagedApp = MAMComponents.isManagedApp(activity)
        val isCompanyPortalInstalled = MAMComponents.isCompanyPortalInstalled(activity)
        debugApi.log(
            "isManagedApp: $isManagedApp, isCompanyPortalInstalled: $isCompanyPortalInstalled"
        )
    }

    /**
     * Every resume reports a cancel, but notifyLoginTabClosed does nothing when loginTabId is
     * null, so this only fires while a login is pending that no redirect has already closed.
     */
    override fun handleOnResume() {
        super.handleOnResume()
        notifyLoginTabClosed(userCancelled = true, url = loginTabUrl)
    }

    /**
     * Handle the redirect intent for the login tab.
     */
    private fun handleLoginTabIntent(intent: Intent?) {
        // Setting isIntentHandled stops setPendingIntent and handleOnStart from processing the
        // same redirect a second time.
        if (intent?.data != null) {
            isIntentHandled = true
            notifyLoginTabClosed(userCancelled = false, url = intent.data.toString())
        }
    }

    private fun sendValritorLogForIntent(intent: Intent?, source: String) {
        val extras = intent?.extras
        // Example: extras {code=1, state=x} are logged as "code=1, state=x"; with no intent or no
        // extras the log shows null.
        val intentExtras = if (intent == null || extras == null) {
            null
        } else {
            extras.keySet().joinToString(
                separator = ", "
            ) { key -> "$key=${extras.get(key)}" }
        }
        debugApi.log(
            "$source: action: ${intent?.action}," +
                " dataString: ${intent?.dataString}," +
                " extras: $intentExtras"
        )
    }

    /**
     * Notify JS if the login tab was closed, passing the redirected URL (if any).
     */
    fun notifyLoginTabClosed(userCancelled: Boolean, url: String?) {
        debugApi.log("notifyLoginTabClosed: userCancelled=$userCancelled, url=$url")
        val eventName = TabEvent.CLOSED.value
        val ret = JSObject()
        ret.put("tabId", loginTabId ?: return)
        val callbackResult = JSObject().apply {
            put("url", url)
            put("userCancelled", userCancelled)
        }
        ret.put("result", callbackResult)
        notifyListeners(eventName, ret)
        loginTabId = null
        loginTabUrl = null
    }

    /**
     * Rejects the call itself on a missing or unknown tabId, so callers only need to return on
     * null.
     */
    private fun getTabModal(call: PluginCall): ModalViewManager? {
        val tabId = call.getString("tabId")
        if (tabId == null) {
            call.reject("`tabId` not provided")
            return null
        }

        val tabModal = modalViews[tabId]
        if (tabModal == null) {
            call.reject("No tab found with tabId: $tabId")
            return null
        }
        return tabModal
    }

    /**
     * When no customUserAgent is given, falls back to the user agent of the bridge's main WebView.
     */
    fun getTabUserAgent(call: PluginCall): String {
        val customUserAgent = call.getString("customUserAgent")
        return customUserAgent ?: bridge.webView.settings.userAgentString
    }

    /**
     * Triggered with the result from the file picker.
     */
    @ActivityCallback
    fun pickFileResult(call: PluginCall, result: ActivityResult) {
        Logger.info("Got file upload intent result.")
        if (ModalViewManager.instance == null) {
            Logger.info("onActivityResult: ModalView.instance is null (already closed)")
            return
        }
        if (result.data == null || result.resultCode != Activity.RESULT_OK) {
            ModalViewManager.instance.onFileChosen(null)
            return
        }
        ModalViewManager.instance.onFileChosen(result.data?.data)
    }

    @PermissionCallback
    fun cameraPermissionsCallback(call: PluginCall) {
        if (!needsLocationPermission) return
        requestLocationPermission(call)
    }

    @PermissionCallback
    fun locationPermissionsCallback(call: PluginCall) {
    }

    /**
     * Check if current url needs permissions and request them
     */
    fun requestPermissionsIfNeeded(url: String, call: PluginCall) {
        val matchingLocationUrl = URL_PREFIX_ALLOW_LIST_LOCATION_PERM.find { url.startsWith(it, ignoreCase = true) }
        needsLocationPermission = matchingLocationUrl != null

        val matchingCameraUrl = URL_PREFIX_ALLOW_LIST_CAMERA_PERM.find { url.startsWith(it, ignoreCase = true) }
        if (matchingCameraUrl != null) {
            requestCameraPermission(call)
        } else if (needsLocationPermission) {
            requestLocationPermission(call)
        }
    }

    /**
     * Set by requestPermissionsIfNeeded and read later by cameraPermissionsCallback, so it carries
     * the decision across the asynchronous permission prompt.
     */
    var needsLocationPermission = false

    fun requestCameraPermission(call: PluginCall) {
        requestPermissions(arrayOf(PERMISSION_CAMERA), call, CAMERA_CALLBACK_FUNCTION_NAME)
    }

    /**
     * Request Location permissions.
     */
    fun requestLocationPermission(call: PluginCall) {
        // Both location aliases are requested together; the fine alias itself maps to both the
        // coarse and fine manifest permissions.
        requestPermissions(
            arrayOf(PERMISSION_FINE_LOCATION, PERMISSION_COARSE_LOCATION),
            call,
            LOCATION_CALLBACK_FUNCTION_NAME
        )
    }

    fun requestPermissions(aliases: Array<String>, call: PluginCall, callbackName: String) {
        requestPermissionForAliases(aliases, call, callbackName)
    }

    /**
     * Called from MainActivity to set pending intent from OS, that should be resumed in handleOnStart.
     */
    fun setPendingIntent(pendingIntent: Intent?) {
        if (!isIntentHandled && pendingIntent?.data != null) {
            this.pendingIntent = pendingIntent
            sendValritorLogForIntent(pendingIntent, "setting pending intent in Tabs from MainActivity")
        }
    }
}
