package com.fendator.capacitor.plugin.analytics.event

/**
 * A simple analytics event, sent to the page as analyticsTrackSimpleEvent in its Gson JSON form.
 */
data class AnalyticsSimpleEvent(
    val message: String,
    val contentId: String,
    val contentType: String,
    val scope: String,
)
