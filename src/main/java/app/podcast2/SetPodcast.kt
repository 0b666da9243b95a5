/*
 * Player event that loads a podcast and reports the load result.
 */
package app.podcast2

import com.fendator.capacitor.plugin.podcast.Podcast

data class SetPodcast(val podcast: Podcast, val showUi: Boolean, val onResult: (Result<Unit>) -> Unit) :
    PodcastPlayerViewModel.PlayerEvent
