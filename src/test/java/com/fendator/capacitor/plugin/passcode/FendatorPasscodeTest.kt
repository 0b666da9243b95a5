package com.fendator.capacitor.plugin.passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import com.fendator.capacitor.plugin.system.PluginCaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorPasscodeTest {
    private val caller = PluginCaller()
    private val activity = caller.activity

    @Test
    fun passcodeStateAndSettings() {
        val keyguard = shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        keyguard.setIsKeyguardSecure(false)
        assertFalse(caller.call("FendatorPasscode", "deviceHasPasscode").data.getBoolean("hasPasscode"))
        keyguard.setIsKeyguardSecure(true)
        assertTrue(caller.call("FendatorPasscode", "deviceHasPasscode").data.getBoolean("hasPasscode"))

        caller.call("FendatorPasscode", "openPasscodeSettings")
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).nextStartedActivity.action)
    }
}
