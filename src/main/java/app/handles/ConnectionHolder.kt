package app.handles

import lh.a_2

/**
 * The constructor is private, so only code inside this class can create an instance.
 */
abstract class ConnectionHolder private constructor(
    private val handle: a_2
) {
}
