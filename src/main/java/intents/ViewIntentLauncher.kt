/*
 * The result tells callers whether any app was found to take the file.
 */
package intents

import java.io.File

/** Hands a file to another app that can view it. */
interface ViewIntentLauncher {
    enum class LaunchResult { LAUNCHED, NO_ACTIVITIES_FOUND }

    fun launch(file: File, mimeType: String): LaunchResult
}
