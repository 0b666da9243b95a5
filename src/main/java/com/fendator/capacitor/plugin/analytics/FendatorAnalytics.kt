/*
 * Capacitor plugin whose single exposed method starts an AnalyticsPresenter observing once the
 * frontend reports it is ready.
 */
package com.fendator.capacitor.plugin.analytics

import app.analytics.AnalyticsPresenter
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.FendatorPlugin

@CapacitorPlugin(
    name = "FendatorAnalytics",
    permissions = []
)
class FendatorAnalytics : FendatorPlugin() {
    companion object {
        const val ANALYTICS_EVENT_SIMPLE = "analyticsTrackSimpleEvent"
        const val ANALYTICS_EVENT_ACTIVITY = "analyticsTrackActivity"
    }

    /**
     * Built from the bridge on first access, which in this plugin happens only when
     * notifyReadyForMessages first runs.
     */
    val presenter by lazy { AnalyticsPresenter(bridge) }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        presenter.startObserving()
        call.resolve()
    }

}
