/*
 * Capacitor plugin whose two methods each log the received call under the PUSH tag and resolve it
 * with no data and no other work.
 */
package com.fendator.capacitor.plugin.chirper

import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "FendatorChirper",
    permissions = []
)
class FendatorChirper : Plugin() {
    companion object {
        const val PUSH_LOG_TAG = "PUSH"
    }

    @PluginMethod
    fun registerAndActivate(call: PluginCall) {
        Logger.info(PUSH_LOG_TAG, "received registerAndActivate call")
        // Resolving with no payload lets the caller's promise settle successfully.
        call.resolve()
    }

    @PluginMethod
    fun deactivate(call: PluginCall) {
        Logger.info(PUSH_LOG_TAG, "received deactivate call")
        call.resolve()
    }
}
