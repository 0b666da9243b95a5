package util

import android.content.Context
import com.aldiaus.myaldi.android.R

object DeviceUtils {
    /** A tablet is where portrait_only is false: a smallest width of 600dp (res/values-sw600dp). */
    fun isTablet(context: Context): Boolean = !context.resources.getBoolean(R.bool.portrait_only)
}
