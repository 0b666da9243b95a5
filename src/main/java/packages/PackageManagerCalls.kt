/*
 * Keeps each version branch in one function so callers pass plain Int flags on every API level.
 */
package packages

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * PackageManager calls that differ by API level.
 */
object PackageManagerCalls {

    /** Throws [PackageManager.NameNotFoundException] for an unknown package. */
    fun getPackageInfo(packageManager: PackageManager, packageName: String, flags: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and newer the flags travel as a PackageInfoFlags object built from the
            // widened Int.
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            // The Int overload is deprecated from API 33 but is the only one below it.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, flags)
        }

    /**
     * Null when the package has no launchable activity.
     */
    fun getLaunchIntentForPackage(packageManager: PackageManager, packageName: String): Intent? =
        packageManager.getLaunchIntentForPackage(packageName)
}
