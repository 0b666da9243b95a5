/*
 * Wraps MSAL's sign-in callback: each outcome is logged with the requested scopes and then
 * forwarded to exactly one of the three lambdas given at construction.
 */
package auth

import app.valritor.MsalLogger
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException

/**
 * An MSAL callback that hands a sign-in's account and access token to onSuccess, and an error's
 * message to onError.
 */
class AuthCallback(
    private val logger: MsalLogger,
    private val scopes: List<String>,
    private val onSuccess: (Pair<IAccount, String>) -> Unit,
    private val onCancel: () -> Unit,
    private val onError: (String) -> Unit,
) : AuthenticationCallback {
    override fun onSuccess(authenticationResult: IAuthenticationResult) {
        // The scopes are logged so each sign-in can be matched to its request.
        logger.logInfo("Signed in ${authenticationResult.account.username} for $scopes")
        // Passes the account paired with the access token.
        onSuccess(authenticationResult.account to authenticationResult.accessToken)
    }

    override fun onError(exception: MsalException) {
        logger.logError("Sign-in for $scopes failed", exception)
        // Falls back to the error code when the exception has no message.
        onError(exception.message ?: exception.errorCode)
    }

    override fun onCancel() {
        logger.logInfo("Sign-in for $scopes cancelled")
        // invoke is written out because a plain onCancel() would call this method itself.
        onCancel.invoke()
    }
}
