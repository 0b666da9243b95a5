/*
 * Builds a view intent for the file and checks for a handler before starting it.
 */
package intents

import android.app.Activity
import android.content.Intent
import java.io.File
import sharing.contentUriFor

/** Starts ACTION_VIEW for the file's content URI, if some app resolves it. */
class DefaultViewIntentLauncher(private val activity: Activity) : ViewIntentLauncher {
    override fun launch(file: File, mimeType: String): ViewIntentLauncher.LaunchResult {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUriFor(activity, file), mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Checking first avoids the ActivityNotFoundException that startActivity throws when no
        // activity resolves the intent; the read grant flag lets the chosen app open the content
        // URI.
        if (PackageUtils.queryIntentActivities(activity.packageManager, intent, 0).isEmpty()) {
            return ViewIntentLauncher.LaunchResult.NO_ACTIVITIES_FOUND
        }
        activity.startActivity(intent)
        return ViewIntentLauncher.LaunchResult.LAUNCHED
    }
}
