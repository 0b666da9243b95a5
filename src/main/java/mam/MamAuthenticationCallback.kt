/*
 * Bridges Intune MAM token requests to MSAL: the account MSAL has signed in must match the
 * requested AAD id, and the token is then fetched silently for the resource's default scope.
 */
package mam

import app.valritor.MsalLogger
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback

/**
 * Answers MAM's token requests with a silent MSAL call for the signed-in account. The providers are
 * read at each request; with no MSAL app, no matching account or a failed call, the answer is null.
 */
class MamAuthenticationCallback(
    private val logger: MsalLogger,
    private val msalApp: () -> ISingleAccountPublicClientApplication?,
    private val account: () -> IAccount?,
) : MAMServiceAuthenticationCallback {
    override fun acquireToken(upn: String, aadId: String, resourceId: String): String? {
        val app = msalApp()
        val current = account()
        // A different signed-in account counts as none, so a token is never fetched for another
        // user.
        if (app == null || current == null || current.id != aadId) {
            logger.logError("MAM token request for $upn: no signed-in MSAL account")
            return null
        }
        return try {
            // The resource id plus "/.default" asks for the resource's configured permissions; a
            // resource R gives the scope R/.default, and the account's own authority picks the
            // tenant it signed in with.
            val params = AcquireTokenSilentParameters.Builder()
                .withScopes(listOf("$resourceId/.default"))
                .forAccount(current)
                .fromAuthority(current.authority)
                .build()
            app.acquireTokenSilent(params).accessToken
        } catch (e: Exception) {
            logger.logError("MAM token request for $upn failed", e)
            null
        }
    }
}
