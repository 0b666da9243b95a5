package units

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

fun dpToPx(context: Context, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()
