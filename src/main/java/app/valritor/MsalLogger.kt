/*
 * Routes app, MAM SDK and MSAL messages to the Capacitor log and, selectively, to a DebugLogger.
 * Errors always reach both. Info, warning and event messages reach DebugLogger only when debug is
 * true, marked [I], [W] or [E] at LogLevel.LOG. installHandlers hooks MAM log records and MSAL's
 * external logger into logError, once per instance.
 */
package app.valritor

import com.getcapacitor.Logger as CapacitorLogger
import com.microsoft.identity.client.Logger
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.log.MAMLogHandlerWrapper
import debug.LogLevel
import debug.DebugLogger
import java.util.logging.Handler
import java.util.logging.LogRecord

class MsalLogger(private val debugApi: DebugLogger) {

    private var handlerInstalled = false

    fun logError(msg: String, tr: Throwable? = null) {
        val fullMsg = "$msg: ${tr?.message}"
        CapacitorLogger.error(TAG, fullMsg, tr)
        // Debug lines carry TAG and TAG_HASH, a random number chosen when the companion is
        // initialized, so entries written under one initialization share that number.
        debugApi.log("$TAG $TAG_HASH: $fullMsg", LogLevel.ERROR)
    }

    fun logInfo(msg: String, debug: Boolean = false) {
        CapacitorLogger.info(TAG, msg)
        if (debug) {
            debugApi.log("$TAG $TAG_HASH: [I] $msg", LogLevel.LOG)
        }
    }

    fun logWarning(msg: String, debug: Boolean = false) {
        CapacitorLogger.warn(TAG, msg)
        if (debug) {
            debugApi.log("$TAG $TAG_HASH: [W] $msg", LogLevel.LOG)
        }
    }

    fun logEvent(msg: String, debug: Boolean = false) {
        CapacitorLogger.info(TAG, msg)
        if (debug) {
            debugApi.log("$TAG $TAG_HASH: [E] $msg", LogLevel.LOG)
        }
    }

    fun installHandlers() {
        if (handlerInstalled) return
        handlerInstalled = true

        val mamLogHandler = object : Handler() {
            override fun publish(record: LogRecord?) {
                // Only records at the java.util.logging SEVERE level are forwarded; lower levels
                // are dropped.
                if (record != null && record.level.name == "SEVERE") {
                    logError("MAM Log Record [SEVERE]: ${record.message}", record.thrown)
                }
            }

            override fun flush() {}
            override fun close() {}
        }
        val handlerWrapper = MAMComponents.get(MAMLogHandlerWrapper::class.java)
        // When the MAM SDK provides no wrapper, the MAM handler is never attached, but the MSAL
        // hook below still installs.
        handlerWrapper?.addHandler(mamLogHandler, false)

        // Setup MSAL logger to forward errors to DebugLogger
        Logger.getInstance().setExternalLogger { tag, logLevel, message, containsPII ->
            when (logLevel) {
                // Only ERROR-level messages pass, and only when the tag is not suppressed and the
                // message is not flagged as containing personal data.
                Logger.LogLevel.ERROR -> if (tag !in SUPPRESSED_TAGS && !containsPII) {
                    logError("[internal] $tag: $message")
                }
            }
        }
    }

    private companion object {
        private const val TAG = "MSAL_VALRITOR"
        private val TAG_HASH = Math.abs(kotlin.random.Random.nextInt())
        private val SUPPRESSED_TAGS = listOf("MsalBrokerResultAdapter:brokerResultFromBundle", "Telemetry")
    }
}
