/*
 * Gives callers an object-style access to the dp conversion.
 */
package app.view

import android.content.Context
import units.dpToPx

object DisplayUtils {
    /**
     * Forwards to dpToPx with the same arguments.
     */
    fun dp(context: Context, dp: Float): Int = dpToPx(context, dp)
}
