package com.lanroZo.model

/**
 * What the app open reports: notificationState is 2 when notifications are enabled, 1 otherwise.
 */
data class PushNotificationsAnalyticsModel(
    val notificationState: Int,
    val isWebsiteAuthenticated: Boolean,
    val appUUID: String,
)
