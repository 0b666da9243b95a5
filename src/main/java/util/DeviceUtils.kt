package util

import android.content.Context

object DeviceUtils {
    private const val TABLET_MIN_WIDTH_DP = 600

    fun isTablet(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP
}
