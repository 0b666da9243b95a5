/*
 * Base plugin that lazily casts the host application to App and makes notifyListeners public for
 * outside callers.
 */
package com.fendator.capacitor.plugin

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.fendator.capacitor.app.App

open class FendatorPlugin : Plugin() {

    val app by lazy { bridge.activity.application as App }

    public override fun notifyListeners(eventName: String, data: JSObject) {
        super.notifyListeners(eventName, data)
    }
}
