// Stand-in for MSAL for Android's public client application (a sign-in service, not rebuilt here).
// It checks the configuration file and answers as a device with no sign-in service: no account is
// stored, an interactive sign-in and a silent token request fail, and sign-out succeeds.
package com.microsoft.identity.client

import android.content.Context
import com.microsoft.identity.client.exception.MsalException
import java.io.File
import org.json.JSONObject

interface IPublicClientApplication {
    interface ISingleAccountApplicationCreatedListener {
        fun onCreated(application: ISingleAccountPublicClientApplication)
        fun onError(exception: MsalException)
    }
}

interface ISingleAccountPublicClientApplication : IPublicClientApplication {
    interface CurrentAccountCallback {
        fun onAccountLoaded(activeAccount: IAccount?)
        fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?)
        fun onError(exception: MsalException)
    }

    interface SignOutCallback {
        fun onSignOut()
        fun onError(exception: MsalException)
    }

    fun getCurrentAccountAsync(callback: CurrentAccountCallback)
    fun signIn(parameters: SignInParameters)
    fun signOut(callback: SignOutCallback)
    fun acquireTokenSilentAsync(parameters: AcquireTokenSilentParameters)

    @Throws(MsalException::class, InterruptedException::class)
    fun acquireTokenSilent(parameters: AcquireTokenSilentParameters): IAuthenticationResult
}

class PublicClientApplication private constructor(val clientId: String) : ISingleAccountPublicClientApplication {

    /**
     * The answer comes at once and always carries no account, while MSAL loads the account
     * asynchronously.
     */
    override fun getCurrentAccountAsync(callback: ISingleAccountPublicClientApplication.CurrentAccountCallback) =
        callback.onAccountLoaded(null)

    override fun signIn(parameters: SignInParameters) {
        parameters.callback?.onError(fail(NO_SERVICE, "No sign-in service is available for client $clientId"))
    }

    override fun signOut(callback: ISingleAccountPublicClientApplication.SignOutCallback) = callback.onSignOut()

    override fun acquireTokenSilentAsync(parameters: AcquireTokenSilentParameters) {
        parameters.callback?.onError(noTokens(parameters))
    }

    override fun acquireTokenSilent(parameters: AcquireTokenSilentParameters): IAuthenticationResult =
        throw noTokens(parameters)

    private fun noTokens(parameters: AcquireTokenSilentParameters) =
        fail(NO_TOKENS, "No tokens are stored for ${parameters.account?.username} and ${parameters.scopes}")

    companion object {
        private const val TAG = "PublicClientApplication"
        private const val NO_SERVICE = "no_sign_in_service"
        private const val NO_TOKENS = "no_tokens_found"

        private fun fail(code: String, message: String): MsalException {
            Logger.getInstance().error(TAG, "$code: $message")
            return MsalException(code, message)
        }

        // The listener is called before this returns, whereas MSAL creates the application in the
        // background and calls the listener later.
        @JvmStatic
        fun createSingleAccountPublicClientApplication(
            context: Context,
            configFile: File,
            listener: IPublicClientApplication.ISingleAccountApplicationCreatedListener,
        ) {
            val config = try {
                JSONObject(configFile.readText())
            } catch (e: Exception) {
                // An unreadable file and text that is no JSON object are both invalid configurations.
                listener.onError(fail("invalid_configuration", "Cannot read ${configFile.name}: ${e.message}"))
                return
            }
            val missing = listOf("client_id", "redirect_uri").filter { config.optString(it).isBlank() } +
                listOfNotNull("authorities".takeIf { (config.optJSONArray(it)?.length() ?: 0) == 0 })
            if (missing.isNotEmpty()) {
                listener.onError(fail("invalid_configuration", "${configFile.name} lacks $missing"))
                return
            }
            listener.onCreated(PublicClientApplication(config.getString("client_id")))
        }
    }
}
