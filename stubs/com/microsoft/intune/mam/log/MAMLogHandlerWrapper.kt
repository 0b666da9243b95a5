// Stand-in for the Intune MAM SDK's log wrapper: attaches handlers to the java.util.logging logger
// under which MAM records are logged.
package com.microsoft.intune.mam.log

import java.util.logging.Handler
import java.util.logging.Logger

class MAMLogHandlerWrapper {
    fun addHandler(handler: Handler, wantsPII: Boolean) {
        // Ignores wantsPII, which in the MAM SDK decides whether records include PII.
        Logger.getLogger(LOGGER_NAME).addHandler(handler)
    }

    companion object {
        const val LOGGER_NAME = "com.microsoft.intune.mam"
    }
}
