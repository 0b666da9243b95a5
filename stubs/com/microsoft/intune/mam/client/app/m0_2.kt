// Stand-in for the Intune MAM SDK's app-state checks, under the shrunk name the callers use.
// No app is managed here; the company portal counts as installed when its package is.
package com.microsoft.intune.mam.client.app

import android.content.Context
import android.content.pm.PackageManager

object m0_2 {
    /** Whether the app is managed: nothing registers a policy here. */
    fun s(context: Context): Boolean = false

    /** Whether the company portal app is installed. */
    fun q(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.microsoft.windowsintune.companyportal", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
