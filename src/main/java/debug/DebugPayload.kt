/*
 * Message, level text and device info for one log entry; toMap nests appInfo as its own map so
 * JSONObject serializes it as a nested object.
 */
package debug

data class DebugPayload(
    val msg: String,
    val level: String,
    val appInfo: AppInfo
) {
    fun toMap() = mapOf(
        "msg" to msg,
        "level" to level,
        "appInfo" to mapOf(
            "version" to appInfo.version,
            "osVersion" to appInfo.osVersion,
            "osName" to appInfo.osName,
            "device" to appInfo.device,
            "timezone" to appInfo.timezone,
            "locale" to appInfo.locale
        )
    )
}
