// Stand-in for the Parse Android SDK's manifest look-ups.
package com.parse

import android.content.Context

object ManifestInfo {
    @JvmStatic
    fun getDisplayName(context: Context): String =
        context.packageManager.getApplicationLabel(context.applicationInfo).toString()
}
