/*
 * Runs the FendatorPasscode plugin through the Capacitor bridge of a Robolectric MainActivity. It
 * sets the shadow keyguard's secure flag and checks that deviceHasPasscode reports it as
 * hasPasscode. It then checks that openPasscodeSettings starts an activity with the
 * set-new-password action.
 */
package com.fendator.capacitor.plugin.passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import com.fendator.capacitor.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.call

@RunWith(RobolectricTestRunner::class)
class FendatorPasscodeTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun passcodeStateAndSettings() {
        val keyguard = shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        // The plugin reads the keyguard on each call, so one activity answers false here and true
        // after the flag flips.
        keyguard.setIsKeyguardSecure(false)
        assertFalse(activity.bridge.call("FendatorPasscode", "deviceHasPasscode").data.getBoolean("hasPasscode"))
        keyguard.setIsKeyguardSecure(true)
        assertTrue(activity.bridge.call("FendatorPasscode", "deviceHasPasscode").data.getBoolean("hasPasscode"))

        activity.bridge.call("FendatorPasscode", "openPasscodeSettings")
        // nextStartedActivity takes the intent the plugin started and removes it from the shadow's
        // record.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).nextStartedActivity.action)
    }
}
