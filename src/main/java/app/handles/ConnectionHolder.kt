/*
 * Abstract wrapper for an untyped handle; its private constructor allows no outside subclasses.
 */
package app.handles

abstract class ConnectionHolder private constructor(
    private val handle: Any
) {
}
