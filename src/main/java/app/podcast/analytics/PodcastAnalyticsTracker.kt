/*
 * Turns podcast events into simple analytics events sent through AnalyticsPresenter. The podcast's
 * subtitle becomes the contentId and the event type's id becomes the message.
 */
package app.podcast.analytics

import app.analytics.AnalyticsPresenter

import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.podcast.Podcast

class PodcastAnalyticsTracker(private val analyticsPresenter: AnalyticsPresenter) : PodcastAnalyticsListener {

    override fun onPodcastEvent(
        eventType: PodcastEventType,
        podcast: Podcast?,
    ) {
        // An event without a podcast is dropped and nothing is tracked.
        podcast ?: return

        analyticsPresenter.trackSimpleEvent(
            AnalyticsSimpleEvent(
                contentId = podcast.subtitle,
                contentType = podcast.analyticsContentType,
                message = eventType.id,
                scope = podcast.analyticsScope,
            )
        )
    }
}
