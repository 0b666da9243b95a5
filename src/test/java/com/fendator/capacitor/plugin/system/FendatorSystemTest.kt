/*
 * Runs the FendatorSystem plugin through bridge.call in a Robolectric MainActivity. The tests
 * cover the signing-certificate hash, the interface idiom by smallest width, requested
 * orientation, FLAG_SECURE with its stored preference, and dialer intents. They also cover the
 * logging flag and calls that simply resolve, including FendatorChirper and FendatorMail.
 */
package com.fendator.capacitor.plugin.system

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.WindowManager
import com.getcapacitor.JSObject
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.fendator.capacitor.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.call

@RunWith(RobolectricTestRunner::class)
class FendatorSystemTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * data defaults to an empty JSObject for methods that take no options.
     */
    private fun call(method: String, data: JSObject = JSObject()) = activity.bridge.call("FendatorSystem", method, data)

    /**
     * Reads the rejection message from the answer's error object.
     */
    private val testing.Answer.message get() = error.getString("message")

    @Test
    fun wellKnownConfigOptionsGiveTheCertificateHashOrReject() {
        // This is the same package info the package manager hands out, so setting signingInfo here
        // changes what the plugin reads.
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        val cert = Signature(byteArrayOf(1, 2, 3, 0x7f))
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) }
        // The SHA-256 digest, with each byte as two upper-case hex digits joined by colons. The 32
        // bytes give 32 pairs and 31 colons, 95 characters in all.
        val expected = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString(":") { "%02X".format(it) }

        val answer = call("getWellKnownConfigOptions")
        assertEquals(expected, answer.data.getString("androidSigningKeySignature"))
        assertEquals(activity.packageName, answer.data.getString("androidPackageName"))

        // With no signing info, the plugin rejects with this message.
        info.signingInfo = null
        assertEquals("Failed to retrieve signature", call("getWellKnownConfigOptions").message)
    }

    @Test
    fun idiomAndOrientationFollowPortraitOnly() {
        // Default qualifiers give a phone; the sw600dp test below gets a tablet.
        assertEquals("phone", call("getUserInterfaceIdiom").data.getString("idiom"))
        call("allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        call("forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletIdiomOnSmallestWidth600dp() {
        assertEquals("tablet", call("getUserInterfaceIdiom").data.getString("idiom"))
    }

    @Test
    fun screenshotsToggleFlagSecureAndThePreference() {
        call("setScreenshotsEnabled", JSObject().put("enable", false))
        // FLAG_SECURE is set on the window and the preference is stored as true.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The default passed is the opposite of the expected value, so the assertion passes only
        // if the key was written. The same holds at the re-enable check.
        assertTrue(FendatorSystem.getPreferences(activity).getBoolean(FendatorSystem.PREF_DISABLE_SCREENSHOTS, false))

        call("setScreenshotsEnabled", JSObject().put("enable", true))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertFalse(FendatorSystem.getPreferences(activity).getBoolean(FendatorSystem.PREF_DISABLE_SCREENSHOTS, true))
    }

    @Test
    fun telephoneUrlsOpenTheDialerOrReportFailure() {
        // A missing url and a url that is not tel: are rejected with different messages.
        assertEquals("Must provide a url to open", call("openTelephoneUrl").message)
        assertEquals("Must provide a telephone url", call("openTelephoneUrl", JSObject().put("url", "https://x")).message)

        // On success, completed is true and an ACTION_DIAL intent carries the URL as its data.
        assertTrue(call("openTelephoneUrl", JSObject().put("url", "tel:123")).data.getBoolean("completed"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:123", dial.dataString)

        // Nothing resolves the dialer and no package is named "tel:123": both intents fail.
        shadowOf(activity.application as Application).checkActivities(true)
        assertFalse(call("openTelephoneUrl", JSObject().put("url", "tel:123")).data.getBoolean("completed"))
    }

    @Test
    fun loggingFlagAndPlainCallsResolve() {
        call("enableValritorLogging", JSObject().put("enabled", true))
        assertTrue(FendatorSystem.isValritorLoggingEnabled())
        // With enabled left out, the flag goes back to false.
        call("enableValritorLogging")
        assertFalse(FendatorSystem.isValritorLoggingEnabled())
        // Only success is checked for these methods.
        for (method in listOf("disableScrolling", "logoutNotification", "updateStatusBarColor")) {
            assertTrue(call(method).success)
        }
        assertTrue(activity.bridge.call("FendatorChirper", "registerAndActivate").success)
        assertTrue(activity.bridge.call("FendatorChirper", "deactivate").success)
        assertTrue(activity.bridge.call("FendatorMail", "composeMail").success)
    }
}
