/*
 * Carries one audit's outcome and serializes it to a Capacitor JSObject, writing the mode's
 * wireValue rather than its enum name.
 */
package enrollment

import com.getcapacitor.JSObject

data class ManagementAuditResult(
    val managementMode: ManagementMode,
    val activePolicies: String,
    val msalConfigured: Boolean,
) {
    fun toJsonObject(): JSObject =
        JSObject()
            .put("managementMode", managementMode.wireValue)
            .put("activePolicies", activePolicies)
            .put("msalConfigured", msalConfigured)
}
