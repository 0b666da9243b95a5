// Stand-in for the Parse Android SDK's channel subscription: changes the installation's "channels"
// on a background thread and calls back on the main thread.
package com.parse

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ParsePush {
    private const val KEY_CHANNELS = "channels"
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun subscribeInBackground(channel: String, callback: SaveCallback?) =
        updateChannels(callback) { channels -> if (channel !in channels) channels += channel }

    @JvmStatic
    fun unsubscribeInBackground(channel: String, callback: SaveCallback?) =
        updateChannels(callback) { channels -> channels.remove(channel) }

    private fun updateChannels(callback: SaveCallback?, change: (MutableList<String>) -> Unit) {
        executor.execute {
            val error = try {
                val installation = ParseInstallation.getCurrentInstallation()
                val channels = installation.getList<String>(KEY_CHANNELS).orEmpty().toMutableList()
                change(channels)
                // Channels change only on the device; the Parse SDK also saves the installation to
                // the server.
                if (installation.saveList(KEY_CHANNELS, channels)) null
                else ParseException(ParseException.OTHER_CAUSE, "The installation could not be saved.")
            } catch (e: Exception) {
                ParseException(ParseException.OTHER_CAUSE, e.message, e)
            }
            Handler(Looper.getMainLooper()).post { callback?.done(error) }
        }
    }
}
