/*
 * Gives each activity one provider, made on first lookup and registered as its lifecycle observer;
 * the flag turns true at the first resume and then stays true, and both readiness checks read that
 * one flag.
 */
package launchstate

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.WeakHashMap

/**
 * The launch state of an activity: until its first resume has run, the launch intent is still to be
 * handed to the Parse and tabs plugins on resume; after it, new intents arrive through onNewIntent.
 */
class LaunchStateProvider private constructor() : DefaultLifecycleObserver {
    private var launched = false

    fun isParseReady(): Boolean = launched

    fun isTabsReady(): Boolean = launched

    // Lifecycle observers hear ON_RESUME after the activity's own onResume has run.
    override fun onResume(owner: LifecycleOwner) {
        launched = true
    }

    companion object {
        /**
         * Weak keys let an entry go once its activity is no longer referenced elsewhere.
         */
        private val states = WeakHashMap<Activity, LaunchStateProvider>()

        fun <T> get(activity: T): LaunchStateProvider where T : Activity, T : LifecycleOwner =
            states.getOrPut(activity) {
                // The observer is added only when the entry is first created, so repeated get
                // calls add no more observers.
                LaunchStateProvider().also { activity.lifecycle.addObserver(it) }
            }
    }
}
