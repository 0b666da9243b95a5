package plugins

import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics

/**
 * The FendatorAnalytics plugin registered on this bridge.
 */
fun findAnalyticsPlugin(bridge: Bridge): FendatorAnalytics =
    bridge.getPlugin("FendatorAnalytics").instance as FendatorAnalytics
