package app.layout.size

/**
 * A sealed class that represents a single dimension.
 */
sealed class Dimension {

    /** A dimension in pixels. */
    class Pixels(@JvmField val px: Int) : Dimension() {

        /**
         * Zero or negative widths are rejected with IllegalArgumentException, so a Pixels value is
         * always at least 1.
         */
        init {
            require(px > 0) { "px must be > 0." }
        }

        /**
         * Compares by value, so two Pixels(100) instances are equal.
         */
        override fun equals(other: Any?) = this === other || other is Pixels && px == other.px

        override fun hashCode() = px.hashCode()

        override fun toString() = px.toString()
    }

    /** A dimension that has not been determined. */
    object Undefined : Dimension() {

        override fun toString() = "Dimension.Undefined"
    }
}
