/*
 * Declares the show and hide pair of a loading indicator.
 */
package app.view

/** Tells the user that something is loading. */
interface LoadingIndicator {
    fun show()
    fun hide()
}
