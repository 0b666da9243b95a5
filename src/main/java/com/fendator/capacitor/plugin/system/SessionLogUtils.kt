package com.fendator.capacitor.plugin.system

import com.getcapacitor.Bridge
import debug.DebugLogger
import debug.LogLevel

/**
 * Locate the FendatorSystem plugin instance attached to this bridge, if any.
 */
fun findFendatorSystemPlugin(bridge: Bridge): FendatorSystem? =
    bridge.getPlugin("FendatorSystem").instance as? FendatorSystem

/**
 * Masks session identifiers (sessionID=...) in log messages.
 */
private fun maskSessionId(message: String): String =
    Regex("sessionID=([A-Za-z0-9_.\\-=]+)").replace(message) { match ->
        val value = match.groupValues[1]
        "sessionID=" + when {
            // IDs shorter than 12 characters are fully starred. Longer ones keep 4 characters at
            // each end with exactly three stars, so "abcdefghijklmn" becomes "abcd***klmn" and the
            // length is hidden.
            value.length < 12 -> "*".repeat(value.length)
            else -> value.take(4) + "*".repeat(3) + value.takeLast(4)
        }
    }

/**
 * Logs only while Valritor logging is enabled, with session identifiers masked.
 */
fun DebugLogger.log(
    message: String,
    level: LogLevel = LogLevel.LOG
) {
    // When disabled, this returns before any masking work is done.
    if (!FendatorSystem.isValritorLoggingEnabled()) return
    val safeMessage = maskSessionId(message)
    log("VALRITOR_" + FendatorSystem.getSessionIdentifierForLogging() + ": " + safeMessage, level)
}
