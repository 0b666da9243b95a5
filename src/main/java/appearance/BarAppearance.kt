/*
 * Holds whether the content behind the top and the bottom system bars is light, with an all-light
 * starting value.
 */
package appearance

/**
 * Whether the content behind the status bar (top) and the navigation bar (bottom) is light, so the
 * bars draw dark icons over it.
 */
data class BarAppearance(val isTopLight: Boolean, val isBottomLight: Boolean) {
    companion object {
        /** The web view's default background is white. */
        fun default() = BarAppearance(isTopLight = true, isBottomLight = true)
    }
}
