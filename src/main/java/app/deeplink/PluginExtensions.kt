/*
 * Fetches the plugin registered as "FendatorDeepLink" from the bridge, returning null when its
 * instance is another type.
 */
package app.deeplink

import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink

fun Bridge.getDeepLinkPlugin(): FendatorDeepLink? {
    val plugin = this.getPlugin("FendatorDeepLink").instance
    if (plugin is FendatorDeepLink) {
        return plugin
    }
    return null
}
