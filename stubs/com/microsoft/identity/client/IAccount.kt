// Stand-in for MSAL for Android's account and token result types.
package com.microsoft.identity.client

interface IAccount {
    val id: String
    val username: String
    val authority: String
}

interface IAuthenticationResult {
    val accessToken: String
    val account: IAccount
}

interface AuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)
    fun onError(exception: com.microsoft.identity.client.exception.MsalException)
    fun onCancel()
}
