/*
 * Declares the listener that receives podcast playback events, paired with the podcast when one is
 * known.
 */
package app.podcast.analytics

import com.fendator.capacitor.plugin.podcast.Podcast

interface PodcastAnalyticsListener {
    /**
     * podcast may be null.
     */
    fun onPodcastEvent(eventType: PodcastEventType, podcast: Podcast?)
}

/**
 * Playback events sent to analytics; id is the message of the simple event.
 */
enum class PodcastEventType(val id: String) {
    PLAYBACK_STARTED("play"),
    PLAYBACK_PAUSED("pause"),
    PLAYBACK_FINISHED("finish"),
    PLAYBACK_STOPPED("stop"),
}
