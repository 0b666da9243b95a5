/*
 * Returns null when no plugin is registered under that name or its instance is of another type.
 */
package parse

import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.parse.FendatorParse

fun Bridge.getParsePlugin(): FendatorParse? = getPlugin("FendatorParse")?.instance as? FendatorParse
