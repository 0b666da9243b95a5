package push

/**
 * Receives the Parse data (JSON object text) of each push that ParsePushManager hands on.
 */
interface ParseNotificationDataForwarder
{
    fun forward(parseDataPayload: String)
}

typealias PushForwarder = ParseNotificationDataForwarder
