/*
 * Declares a suspending source of the image load size.
 */
package app.layout.size

/**
 * Gives the [Size] that an image is loaded at.
 */
interface SizeResolver {

    suspend fun resolve(): Size
}
