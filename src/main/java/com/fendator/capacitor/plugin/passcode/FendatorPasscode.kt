/*
 * Exposes two calls to the web layer through Capacitor: one reports whether the lock screen is
 * secured, the other opens the system screen for setting a new password. Both reach Android
 * services through the bridge's activity.
 */
package com.fendator.capacitor.plugin.passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode", permissions = [])
class FendatorPasscode : Plugin() {

    @PluginMethod
    fun deviceHasPasscode(call: PluginCall) {
        val keyguardManager = bridge.activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val hasPasscode = keyguardManager.isKeyguardSecure
        val ret = JSObject().put("hasPasscode", hasPasscode)
        call.resolve(ret)
    }

    @PluginMethod
    fun openPasscodeSettings(call: PluginCall) {
        val intent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
        bridge.activity.startActivity(intent)
        // Resolves as soon as the screen is launched, without waiting for the user's choice.
        call.resolve()
    }
}
