/*
 * Declares a view whose measured size drives image sizing.
 */
package app.layout.size

import android.view.View

/**
 * A [View] whose size is used, less its padding when [subtractPadding] is true.
 */
interface ViewTarget<out T : View> {

    val view: T

    val subtractPadding: Boolean
}
