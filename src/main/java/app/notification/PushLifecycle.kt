/*
 * Keeps one process-wide flag that push handling reads to decide whether the app is showing.
 */
package app.notification

/**
 * Whether the app is in view, as the push plugin last saw it; the notification helper holds back a
 * push while it is, unless AppConfig.showNotificationsWhileVisible is set.
 */
object PushLifecycle {
    /**
     * Volatile so a read on another thread sees the latest pause or resume; it stays false until
     * the first onResume.
     */
    @Volatile
    var isVisible = false
        private set

    fun onPause() {
        isVisible = false
    }

    fun onResume() {
        isVisible = true
    }
}
