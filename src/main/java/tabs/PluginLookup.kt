package tabs

import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.tabs.FendatorTabs

fun Bridge.getTabsPlugin(): FendatorTabs? = getPlugin("FendatorTabs")?.instance as? FendatorTabs
