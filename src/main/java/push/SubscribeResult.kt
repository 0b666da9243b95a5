/*
 * Outcome of a subscribe or unsubscribe call; the failure message may be null.
 */
package push

sealed class SubscribeResult
{
    object Success: SubscribeResult()
    class Failure(val message: String?): SubscribeResult()
}
