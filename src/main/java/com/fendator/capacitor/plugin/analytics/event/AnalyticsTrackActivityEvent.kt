package com.fendator.capacitor.plugin.analytics.event

/**
 * An activity event, sent to the page as analyticsTrackActivity in its Gson JSON form.
 */
data class AnalyticsTrackActivityEvent(
    val type: String,
    val contentId: String,
    val scope: String,
)
