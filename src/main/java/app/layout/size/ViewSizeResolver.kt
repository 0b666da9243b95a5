/*
 * Holds a view and a padding flag as a ViewTarget, with equality and hashing based on both.
 */
package app.layout.size

import android.view.View

class ViewSizeResolver<out T : View> internal constructor(
    override val view: T,
    override val subtractPadding: Boolean
) : ViewTarget<T> {

    override fun equals(other: Any?) = this === other ||
        other is ViewSizeResolver<*> &&
        view == other.view &&
        subtractPadding == other.subtractPadding

    override fun hashCode(): Int {
        var result = view.hashCode()
        // Mixing in the flag keeps resolvers for one view with different padding settings apart.
        result = 31 * result + subtractPadding.hashCode()
        return result
    }
}
