package com.fendator.capacitor.app

import android.webkit.CookieManager
import app.valritor.MsalLogger
import com.microsoft.intune.mam.client.app.MAMApplication
import debug.AppConfig
import debug.DebugLogger
import initialization.ParseInitialization
import network.RequestInterceptor
import okhttp3.OkHttpClient
import tools.DebugTools

/**
 * Lazy properties resolve in declaration order: msalLogger builds debugLogger, which reads httpClient.
 */
class App : MAMApplication() {
    private companion object {
        private fun createHttpClient(): OkHttpClient =
            OkHttpClient.Builder().addInterceptor(RequestInterceptor()).build()
        private fun createDebugLogger(app: App): DebugLogger =
            DebugLogger(
                client = app.httpClient,
                context = app,
            )
    }

    val httpClient: OkHttpClient by lazy {
        App.createHttpClient()
    }

    val debugLogger by lazy { App.createDebugLogger(this) }
    /**
     * Built during App construction, so debugLogger and httpClient are created before onMAMCreate.
     */
    val msalLogger = MsalLogger(debugLogger)

    override fun onMAMCreate() {
        super.onMAMCreate()

        acceptCookies()
        // setupDebugTools and installMsalLogHandlers both read AppConfig, so the config must load before
        // them.
        loadConfig()
        ParseInitialization.initialize(this)
        setupDebugTools()
        installMsalLogHandlers()
    }

    private fun acceptCookies() {
        CookieManager.getInstance().setAcceptCookie(true)
    }

    // Only installed when a signing key signature is configured
    private fun installMsalLogHandlers() {
        if (AppConfig.androidSigningKeySignature.isBlank()) return

        msalLogger.installHandlers()
    }

    private fun setupDebugTools() {
        // Debug tools are skipped only for the "playground" environment.
        if (AppConfig.environment == "playground") return

        DebugTools().setup(this.applicationContext)
    }

    private fun loadConfig() {
        assets.open("capacitor.config.json").use(AppConfig::loadConfig)
    }
}
