package app.layout.size

/**
 * A width and a height, each given as a [Dimension].
 */
data class Size(val width: Dimension, val height: Dimension) {
    /**
     * ORIGINAL works as a marker because data-class equality compares both dimensions and
     * Undefined is a single object.
     */
    companion object {
        /** A size whose width and height are both [Dimension.Undefined]. */
        @JvmField val ORIGINAL = Size(Dimension.Undefined, Dimension.Undefined)
    }
}
