/*
 * Hides the split between the flags-object API from Android 13 and the older int overload for
 * activity queries.
 */
package intents

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

object PackageUtils {
    /** The activities that can handle the intent, through the flags API that the SDK level offers. */
    @JvmStatic
    fun queryIntentActivities(packageManager: PackageManager, intent: Intent, flags: Int): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The Int flags are widened to Long for ResolveInfoFlags.of.
            packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            // Below API 33 only the int overload exists, so its deprecation warning is silenced
            // here.
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(intent, flags)
        }
}
