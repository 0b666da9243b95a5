/*
 * Tests whether a size equals Size.ORIGINAL, with both dimensions undefined.
 */
package app.layout.size

fun isUndefined(size: Size) = size == Size.ORIGINAL
