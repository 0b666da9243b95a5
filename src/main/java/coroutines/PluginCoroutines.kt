package coroutines

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The dispatcher a plugin's coroutine runs on, when the plugin chooses one.
 */
class PluginDispatcher(val dispatcher: CoroutineDispatcher)

/**
 * Runs block in the scope of the plugin's activity, so it is cancelled when the activity is
 * destroyed. With no dispatcher given, it runs on the main thread.
 */
fun Plugin.launchInPlugin(
    dispatcher: PluginDispatcher? = null,
    block: suspend CoroutineScope.() -> Unit,
): Job = activity.lifecycleScope.launch(dispatcher?.dispatcher ?: Dispatchers.Main, block = block)
