/*
 * Sends analytics events to the web layer through the analytics plugin looked up on the bridge.
 * Call startObserving first: on the UI thread it attaches an observer to a LiveData flag bound to
 * the activity's lifecycle, then posts true, so trackAppOpen runs once the activity is active.
 * trackAppOpen builds a model from notification permission, website auth type and app UUID, and
 * converts it into a track-activity event. Both track methods log the event, serialize it with one
 * lazily created Gson, and notify plugin listeners under separate event names.
 */
package app.analytics

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData

import analyticsevents.toTrackActivityEvent

import com.getcapacitor.AppUUID
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.google.gson.Gson
import com.lanroZo.model.PushNotificationsAnalyticsModel
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent

import plugins.findAnalyticsPlugin

import security.WebsiteSecurity

class AnalyticsPresenter(private val bridge: Bridge) {

    /**
     * Gson is built on the first serialization, not when the presenter is constructed.
     */
    private val gsonLazy: Lazy<Gson> = lazy {
        createGson()
    }

    private val gson: Gson
        get() = gsonLazy.value

    private var readyState: MutableLiveData<Boolean> = MutableLiveData(false)

    private fun createGson(): Gson {
        return Gson()
    }

    private fun observeReadyState() {
        // LiveData.observe must be called on the main thread, which is why startObserving wraps
        // this in runOnUiThread; values reach the observer only while the activity is started.
        readyState.observe(bridge.activity) { ready: Boolean ->
            handleReadyChange(ready)
        }
        // postValue delivers true on the main thread, so the observer calls
        // handleReadyChange(true) and the app-open event is tracked.
        readyState.postValue(true)
    }

    private fun handleReadyChange(ready: Boolean) {
        if (ready) {
            trackAppOpen()
        }
    }

    fun startObserving() {
        bridge.activity.runOnUiThread {
            observeReadyState()
        }
    }

    fun trackAppOpen() {
        // 2 when notifications are enabled, 1 otherwise
        val pushNotificationState = if (NotificationManagerCompat.from(bridge.context).areNotificationsEnabled()) {
            2
        } else {
            1
        }
        // Only an auth type equal to 2 counts as authenticated; any other value gives false.
        val isWebsiteAuthenticated = WebsiteSecurity.getWebsiteAuthType(bridge.context) == 2
        val appUUID: String = AppUUID.getAppUUID(bridge.activity)

        val trackingActivity: AnalyticsTrackActivityEvent = toTrackActivityEvent(
            PushNotificationsAnalyticsModel(
                notificationState = pushNotificationState,
                isWebsiteAuthenticated = isWebsiteAuthenticated,
                appUUID = appUUID
            )
        )

        trackActivity(trackingActivity)
    }

    fun trackActivity(trackingActivity: AnalyticsTrackActivityEvent) {
        val type: String = trackingActivity.type
        val contentId = trackingActivity.contentId
        val scope = trackingActivity.scope
        Logger.info("Analytics message (trackActivity): $type contentId: $contentId scope: $scope")
        findAnalyticsPlugin(bridge).notifyListeners(FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY, JSObject(gson.toJson(trackingActivity)))
    }

    fun trackSimpleEvent(simpleEvent: AnalyticsSimpleEvent) {
        Logger.info("Analytics message (trackSimpleEvent): ${simpleEvent.message} contentId: ${simpleEvent.contentId} contentType: ${simpleEvent.contentType} scope: ${simpleEvent.scope}")
        findAnalyticsPlugin(bridge).notifyListeners(FendatorAnalytics.ANALYTICS_EVENT_SIMPLE, JSObject(gson.toJson(simpleEvent)))
    }
}
