/*
 * Coordinates a one-time start with callers on any thread: initialize posts the start to the main
 * looper, and until that message runs, whenInitialized queues callbacks in a list guarded by its
 * own lock. The posted message sets the flag and drains the list in one locked step, then runs the
 * callbacks outside the lock.
 */
package initialization

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.parse.Parse
import debug.AppConfig

/**
 * Starts Parse from AppConfig's server, applicationId and clientKey. The start runs on the main
 * thread once the application's onCreate has returned; work that needs Parse before then waits in
 * whenInitialized.
 */
object ParseInitialization {
    /**
     * Volatile so isInitialized sees the latest value from any thread without taking the lock.
     */
    @Volatile
    private var initialized = false
    private val waiting = mutableListOf<() -> Unit>()

    fun isInitialized() = initialized

    /** Runs callback now when Parse is initialised, else on the main thread once it is. */
    fun whenInitialized(callback: () -> Unit) {
        // Checking and queuing under the same lock as the drain means a callback cannot arrive
        // just after the drain and be lost.
        synchronized(waiting) {
            if (!initialized) {
                waiting += callback
                return
            }
        }
        callback()
    }

    /** Called from the application's onCreate, after AppConfig is loaded. */
    fun initialize(context: Context) {
        initialized = false
        // The configuration reads AppConfig now, on the calling thread, not when the posted
        // message runs.
        val configuration = Parse.Configuration.Builder(context)
            .server(AppConfig.server)
            .applicationId(AppConfig.applicationId)
            .clientKey(AppConfig.clientKey)
            .build()
        Handler(Looper.getMainLooper()).post {
            Parse.initialize(configuration)
            val callbacks = synchronized(waiting) {
                initialized = true
                waiting.toList().also { waiting.clear() }
            }
            callbacks.forEach { it() }
        }
    }
}
