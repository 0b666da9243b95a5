// Stand-in for the Parse Android SDK (not served here): a small working replacement that keeps the
// installation on the device. initialize records the configuration and the application context.
package com.parse

import android.content.Context

object Parse {
    @Volatile
    private var configuration: Configuration? = null

    @JvmStatic
    fun initialize(configuration: Configuration) {
        // Only the configuration is kept; nothing contacts the server, unlike the Parse SDK.
        this.configuration = configuration
    }

    @JvmStatic
    fun isInitialized(): Boolean = configuration != null

    internal fun applicationContext(): Context =
        checkNotNull(configuration) { "Parse.initialize(Configuration) must be called first" }.context

    class Configuration private constructor(
        val context: Context,
        val applicationId: String?,
        val clientKey: String?,
        val server: String?,
    ) {
        class Builder(context: Context) {
            private val context = context.applicationContext ?: context
            private var applicationId: String? = null
            private var clientKey: String? = null
            private var server: String? = null

            fun applicationId(applicationId: String?) = apply { this.applicationId = applicationId }
            fun clientKey(clientKey: String?) = apply { this.clientKey = clientKey }
            fun server(server: String?) = apply { this.server = server }
            fun build() = Configuration(context, applicationId, clientKey, server)
        }
    }
}
