/*
 * Runs FendatorValritorMsal through the bridge of fresh Robolectric activities. Sign-in writes
 * auth_config.json in filesDir and ends in an onSignInError event. notifySignOutPerformed rejects
 * until MSAL has been set up, either by sign-in or by a valid config file found when the plugin
 * loads; a broken file is deleted. The last test builds the plugin with a ComponentFactory that
 * delegates to the default but swaps in an unconfined dispatcher, a recording delay and a scripted
 * auditor. getManagementState therefore answers inside the call.
 */
package com.fendator.capacitor.plugin.valritorMsal

import android.app.Activity
import android.os.Looper
import com.fendator.capacitor.MainActivity
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import coroutines.PluginDispatcher
import enrollment.ManagementAuditResult
import enrollment.ManagementAuditor
import enrollment.ManagementMode
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.RecordingHandler
import testing.call
import testing.listen
import testing.send
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class FendatorValritorMsalTest {
    private val name = "FendatorValritorMsal"
    /**
     * The path the plugin writes to and reads back when it loads.
     */
    private val configFile = File(RuntimeEnvironment.getApplication().filesDir, "auth_config.json")
    /**
     * Both ids are needed; clientId alone is rejected.
     */
    private val signInOptions = JSObject().put("clientId", "client-1").put("tenantId", "tenant-1")

    /**
     * Each call builds a new activity, so the plugin's load step runs again.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge

    @Test
    fun signInWritesTheConfigAndEndsInTheStandInsError() {
        val bridge = start()
        assertTrue(bridge.call(name, "isMsalEnabled").data.getBoolean("enabled"))
        assertFalse(bridge.call(name, "initiateMsalSignIn", JSObject().put("clientId", "client-1")).success)
        // Registered after the rejected call and before the one expected to report an error.
        val errors = bridge.listen(name, "onSignInError")

        assertTrue(bridge.call(name, "initiateMsalSignIn", signInOptions).success)
        val config = JSONObject(configFile.readText())
        assertEquals("client-1", config.getString("client_id"))
        assertEquals("msauth://${bridge.context.packageName}/bG9jYWwtc2lnbmluZy1rZXk%3D", config.getString("redirect_uri"))
        val audience = config.getJSONArray("authorities").getJSONObject(0).getJSONObject("audience")
        assertEquals("tenant-1", audience.getString("tenant_id"))
        // The error arrives asynchronously; waitFor is true once the list fills.
        assertTrue(waitFor { errors.isNotEmpty() })
    }

    @Test
    fun signOutRejectsBeforeInitialisationAndResolvesAfter() {
        val bridge = start()
        // Before any sign-in or config file, sign-out rejects.
        assertFalse(bridge.call(name, "notifySignOutPerformed").success)
        bridge.call(name, "initiateMsalSignIn", signInOptions)
        assertTrue(bridge.call(name, "notifySignOutPerformed").success)
    }

    @Test
    fun configLeftFromAnEarlierStartInitialisesMsalOnLoad() {
        // A minimal config that the plugin accepts when it loads.
        configFile.writeText("""{"client_id":"c","redirect_uri":"msauth://app/x","authorities":[{"type":"AAD"}]}""")
        assertTrue(start().call(name, "notifySignOutPerformed").success)
    }

    @Test
    fun brokenConfigLeftFromAnEarlierStartIsDeletedOnLoad() {
        // "{}" lacks the required fields, so loading deletes the file and MSAL stays unset.
        configFile.writeText("{}")
        assertFalse(start().call(name, "notifySignOutPerformed").success)
        assertFalse(configFile.exists())
    }

    @Test
    fun managementStateIsUnmanagedUnderTheStandIn() {
        val answers = start().send(name, "getManagementState").answers
        // send does not wait for an answer, so each poll advances the looper one second.
        assertTrue(waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); answers.isNotEmpty() })
        val state = answers.first().data
        assertEquals("unmanaged", state.getString("managementMode"))
        assertEquals("", state.getString("activePolicies"))
        assertTrue(state.getBoolean("msalConfigured"))
    }

    @Test
    fun unmanagedConfiguredStateIsAuditedOnceMoreAfterTheDelay() {
        val bridge = start()
        // Returns the reported mode and every delay the plugin asked for.
        fun modes(vararg modes: ManagementMode): Pair<String?, List<Long>> {
            val delays = mutableListOf<Long>()
            val audits = modes.iterator()
            // Delegation keeps every other default component.
            val factory = object : ComponentFactory by ComponentFactory.getDefaultFactory() {
                override fun getDispatcher() = PluginDispatcher(Dispatchers.Unconfined)
                // Records each delay instead of waiting for it.
                override fun getDelayFunction(): suspend (Long) -> Unit = { delays += it }
                override fun createManagementStateProvider(sessionManager: app.valritor.MsalAuthenticator) =
                    object : ManagementAuditor {
                        // Each audit takes the next scripted mode. An extra audit would make
                        // next() throw, so the scripted count bounds how often the plugin audits.
                        override fun audit(activity: Activity) = ManagementAuditResult(audits.next(), "", true)
                    }
            }
            val plugin = FendatorValritorMsal(factory).apply { setBridge(bridge) }
            val handler = RecordingHandler(bridge)
            // With the unconfined dispatcher the answer is recorded before this call returns.
            plugin.getManagementState(PluginCall(handler, name, "state", "getManagementState", JSObject()))
            return handler.answers.first().data.getString("managementMode") to delays
        }
        // An unmanaged first result with the flag true waits 2000 ms and audits once more. The
        // second result, mam_only, is the one reported.
        assertEquals("mam_only" to listOf(2000L), modes(ManagementMode.UNMANAGED, ManagementMode.MAM_ONLY))
        // mdm_byod is reported at once, with no delay.
        assertEquals("mdm_byod" to emptyList<Long>(), modes(ManagementMode.MDM_BYOD))
    }
}
