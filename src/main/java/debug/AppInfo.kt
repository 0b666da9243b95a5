/*
 * Device and app details nested under appInfo in each log.
 */
package debug

data class AppInfo(
    val version: String,
    val osVersion: String,
    val osName: String,
    val device: String,
    val timezone: String,
    val locale: String
)
