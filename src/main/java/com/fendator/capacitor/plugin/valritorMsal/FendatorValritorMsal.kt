/*
 * Exposes MSAL sign-in, sign-out and device management checks to the Capacitor web layer.
 * Collaborators come lazily from the component factory: the management auditor pulls in the
 * session manager, which pulls in the auth config writer. On load, a saved config restores MSAL;
 * otherwise sign-in writes a fresh config and reinitializes. Sign-in results do not come back on
 * the originating call but are sent as onSignInSuccessful, onSignInCancelled or onSignInError
 * events. A silent token attempt that fails falls back to interactive sign-in.
 */
package com.fendator.capacitor.plugin.valritorMsal

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.microsoft.identity.client.IAccount
import com.fendator.capacitor.plugin.FendatorPlugin

import app.valritor.MsalAuthenticator

import enrollment.ManagementAuditor
import enrollment.ManagementMode

import auth.AuthCallback

import coroutines.launchInPlugin

import java.io.IOException
import java.util.concurrent.CancellationException

import debug.AppConfig

import org.json.JSONException

/**
 * Capacitor plugin that bridges MSAL sign-in and Valritor management checks. Collaborators come from
 * componentFactory, so they can be replaced.
 */
@CapacitorPlugin(name = "FendatorValritorMsal")
class FendatorValritorMsal(
    private val componentFactory: ComponentFactory = ComponentFactory.getDefaultFactory(),
) : FendatorPlugin() {
    /**
     * Lazy, so nothing is built until first use; after that the same instance is reused by every
     * method.
     */
    private val authConfig by lazy { componentFactory.createAuthConfig(context) }
    /**
     * The notification handler is only created here and handed to the session manager, so the
     * plugin keeps no reference of its own.
     */
    private val sessionManager: MsalAuthenticator by lazy {
        componentFactory.createSessionManager(
            context = context,
            logger = app.msalLogger,
            authConfig = authConfig,
            notificationHandler = componentFactory.createNotificationHandler(app.msalLogger),
        )
    }
    private val managementStateProvider: ManagementAuditor by lazy {
        componentFactory.createManagementStateProvider(sessionManager)
    }

    override fun load() {
        super.load()
        // If initialization from a saved config fails, the file is deleted, so the next startup
        // takes the no-config branch instead of retrying the same file.
        if (authConfig.configExists()) {
            app.msalLogger.logInfo("Existing auth_config.json found at startup. Initializing MSAL automatically.")
            sessionManager.initialize(authConfig.configFile()) { success ->
                if (success) {
                    app.msalLogger.logInfo("MSAL initialized successfully from existing config.")
                } else {
                    app.msalLogger.logError("MSAL initialization failed from existing config.")
                    authConfig.deleteConfig()
                }
            }
        } else {
            app.msalLogger.logInfo("No existing auth_config.json found at startup.")
        }
    }

    @PluginMethod
    fun isMsalEnabled(call: PluginCall) {
        // MSAL counts as enabled only when the signing key signature has non-whitespace content.
        val enabled = AppConfig.androidSigningKeySignature.isNotBlank()
        call.resolve(JSObject().put("enabled", enabled))
    }

    @PluginMethod
    @Throws(IOException::class, JSONException::class)
    fun initiateMsalSignIn(call: PluginCall) {
        val clientId = call.getString("clientId")
        val tenantId = call.getString("tenantId")
        // isNullOrBlank rejects a missing value, an empty string and whitespace alike.
        if (clientId.isNullOrBlank() || tenantId.isNullOrBlank()) {
            call.reject("clientId and tenantId are required")
            return
        }
        // The freshly written config is what initialize loads, and force = true is passed here,
        // unlike the startup path in load.
        sessionManager.initialize(authConfig.writeConfig(clientId, tenantId), force = true) { success ->
            if (success) {
                app.msalLogger.logInfo("MSAL initialized successfully. Proceeding with sign-in.")
                // The call is resolved before sign-in starts, so the web side learns only that
                // initialization worked; the sign-in outcome arrives later as an event.
                call.resolve()
                val account = sessionManager.currentAccount
                // A known account gets a silent attempt first; with no account, sign-in goes
                // straight to the interactive flow.
                if (account != null) {
                    acquireTokenSilently(account)
                } else {
                    interactiveSignIn()
                }
            } else {
                app.msalLogger.logError("MSAL initialization failed.")
                call.reject("MSAL initialization failed")
            }
        }
    }

    @PluginMethod
    fun getManagementState(call: PluginCall) {
        launchInPlugin(componentFactory.getDispatcher()) {
            try {
                // The audit can run twice; for example, UNMANAGED with msalConfigured true waits
                // 2000 ms and resolves whatever the second audit returns, while UNMANAGED with
                // msalConfigured false resolves at once.
                var state = managementStateProvider.audit(activity)
                // An MSAL-configured app that still reports unmanaged is checked once more after a delay.
                if (state.managementMode == ManagementMode.UNMANAGED && state.msalConfigured) {
                    componentFactory.getDelayFunction()(MANAGEMENT_STATE_RETRY_DELAY_MS)
                    state = managementStateProvider.audit(activity)
                }
                call.resolve(state.toJsonObject())
            } catch (ce: CancellationException) {
                app.msalLogger.logError("$MNG_STATE_TAG CancellationException", ce)
                throw ce
            } catch (e: Exception) {
                app.msalLogger.logError("$MNG_STATE_TAG Rejecting, Exception", e)
                call.reject("Failed to detect management state", e)
            }
        }
    }

    @PluginMethod
    fun notifySignOutPerformed(call: PluginCall) {
        if (sessionManager.msalApp == null) {
            call.reject("MSAL app not initialized")
            return
        }
        // Resolved before signOut runs, so the outcome of the MSAL sign-out is never reported to
        // the caller.
        call.resolve()
        app.msalLogger.logInfo("App Sign out performed. Signing out from MSAL.")
        sessionManager.signOut()
    }

    /**
     * Both cancellation and failure of the silent attempt fall back to interactive sign-in, and
     * the error message is dropped.
     */
    private fun acquireTokenSilently(account: IAccount) {
        val authCallback = createAuthCallback(
            {
                app.msalLogger.logInfo("Silent auth canceled by user. Attempting interactive sign-in.")
                interactiveSignIn()
            },
            { msg ->
                app.msalLogger.logError("Silent auth failed. Attempting interactive sign-in.")
                interactiveSignIn()
            },
        )
        sessionManager.acquireTokenSilently(account, authCallback)
    }

    /**
     * The success path is shared by both flows: it stores the returned account and emits the
     * access token; only cancel and error handling differ per caller.
     */
    private fun createAuthCallback(onCancel: () -> Unit, onError: (String) -> Unit): AuthCallback =
        AuthCallback(
            logger = app.msalLogger,
            scopes = sessionManager.scopes,
            onSuccess = { (account, accessToken) ->
                sessionManager.currentAccount = account
                notifyListeners("onSignInSuccessful", JSObject().put("accessToken", accessToken))
            },
            onCancel = onCancel,
            onError = onError,
        )

    /**
     * This is the last step, so cancel and error only emit events and nothing is retried.
     */
    private fun interactiveSignIn() {
        val authCallback = createAuthCallback(
            {
                app.msalLogger.logInfo("Interactive auth canceled by user.")
                notifyListeners("onSignInCancelled", JSObject().put("cancelled", true))
            },
            { msg ->
                app.msalLogger.logError("Interactive auth failed.")
                notifyListeners("onSignInError", JSObject().put("message", msg))
            },
        )
        sessionManager.signIn(activity, authCallback)
    }

    private companion object {
        /**
         * Wait between the first and second management audits.
         */
        const val MANAGEMENT_STATE_RETRY_DELAY_MS = 2000L

        const val MNG_STATE_TAG = "MANAGEMENT_STATE"
    }
}
