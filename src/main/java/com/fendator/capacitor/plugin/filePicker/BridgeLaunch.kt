/*
 * Gives the bridge a helper that runs a suspending block in its activity's lifecycle scope.
 */
package com.fendator.capacitor.plugin.filePicker

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Bridge
import kotlinx.coroutines.launch

fun Bridge.launchInActivityScope(block: suspend () -> Unit) {
    activity.lifecycleScope.launch { block() }
}
