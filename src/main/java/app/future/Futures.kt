/*
 * Gives Future a boolean completion check.
 */
package app.future

import java.util.concurrent.Future

/**
 * Returns isDone, which is also true after cancellation or an exception.
 */
fun Future<*>.isCompleted(): Boolean = isDone
