/*
 * Turns the push-notification analytics model into the activity event sent to the page, mapping
 * its notification state and authentication flag onto fixed type and scope strings.
 */
package analyticsevents

import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent
import com.lanroZo.model.PushNotificationsAnalyticsModel

/**
 * Only notificationState 2 gives the enabled type; any other value, such as 0 or 1, gives
 * disabled.
 */
const val PUSH_NOTIFICATIONS_ENABLED = "PUSH_NOTIFICATIONS_ENABLED"
const val PUSH_NOTIFICATIONS_DISABLED = "PUSH_NOTIFICATIONS_DISABLED"
/**
 * Scope strings: authenticated when the model's website flag is true, public otherwise.
 */
const val SCOPE_AUTHENTICATED = "AUTHENTICATED"
const val SCOPE_PUBLIC = "PUBLIC"

/**
 * The app open activity: its type tells the notification state, its content is the app's
 * installation UUID and its scope tells whether the website is authenticated.
 */
fun toTrackActivityEvent(model: PushNotificationsAnalyticsModel): AnalyticsTrackActivityEvent =
    AnalyticsTrackActivityEvent(
        type = if (model.notificationState == 2) PUSH_NOTIFICATIONS_ENABLED else PUSH_NOTIFICATIONS_DISABLED,
        contentId = model.appUUID,
        scope = if (model.isWebsiteAuthenticated) SCOPE_AUTHENTICATED else SCOPE_PUBLIC,
    )
