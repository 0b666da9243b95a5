/*
 * Named SDK-level checks, so callers need not compare version codes.
 */
package platform

import android.os.Build

object SdkVersions {
    /** Android 11 (API 30) or newer. */
    fun isAtLeastR() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
