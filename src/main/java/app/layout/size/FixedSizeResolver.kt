/*
 * Resolves to the size it was built with, and is equal to any resolver holding an equal size.
 */
package app.layout.size

/**
 * A [SizeResolver] that always returns [size].
 */
class FixedSizeResolver internal constructor(private val size: Size) : SizeResolver {

    override suspend fun resolve() = size

    override fun equals(other: Any?) = this === other || other is FixedSizeResolver && size == other.size

    override fun hashCode() = size.hashCode()
}
