// Stand-in for MSAL for Android's token and sign-in parameter builders.
package com.microsoft.identity.client

import android.app.Activity

class AcquireTokenSilentParameters private constructor(
    val scopes: List<String>,
    val account: IAccount?,
    val authority: String?,
    val callback: AuthenticationCallback?,
) {
    /**
     * This stub's builder accepts only scopes, account, authority and callback. The real MSAL
     * builder also offers further options such as forceRefresh.
     */
    class Builder {
        private var scopes: List<String> = emptyList()
        private var account: IAccount? = null
        private var authority: String? = null
        private var callback: AuthenticationCallback? = null

        fun withScopes(scopes: List<String>) = apply { this.scopes = scopes }
        fun forAccount(account: IAccount) = apply { this.account = account }
        fun fromAuthority(authority: String) = apply { this.authority = authority }
        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }
        fun build() = AcquireTokenSilentParameters(scopes, account, authority, callback)
    }
}

class SignInParameters private constructor(
    val activity: Activity?,
    val scopes: List<String>,
    val callback: AuthenticationCallback?,
) {
    class Builder {
        private var activity: Activity? = null
        private var scopes: List<String> = emptyList()
        private var callback: AuthenticationCallback? = null

        fun withActivity(activity: Activity) = apply { this.activity = activity }
        fun withScopes(scopes: List<String>) = apply { this.scopes = scopes }
        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }
        fun build() = SignInParameters(activity, scopes, callback)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
