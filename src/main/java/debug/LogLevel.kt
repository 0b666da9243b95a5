/*
 * The two severities a debug log entry can carry.
 */
package debug

/**
 * Level of a debug log; [value] is the "level" sent in the JSON body.
 */
enum class LogLevel(val value: String) {
    LOG("log"),
    ERROR("error")
}
