/*
 * Registers a Capacitor plugin whose only method, composeMail, resolves the call at once and does
 * nothing else.
 */
package com.fendator.capacitor.plugin.mail

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorMail")
class FendatorMail : Plugin() {

    @PluginMethod
    fun composeMail(call: PluginCall) {
        call.resolve()
    }

}
