package com.fendator.capacitor.plugin.system

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.JSObject
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorSystemTest {
    private val caller = PluginCaller()
    private val activity = caller.activity

    private fun call(method: String, data: JSObject = JSObject()) = caller.call("FendatorSystem", method, data)

    @Test
    fun wellKnownConfigOptionsGiveTheCertificateHashOrReject() {
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        val cert = Signature(byteArrayOf(1, 2, 3, 0x7f))
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) }
        val expected = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString(":") { "%02X".format(it) }

        val answer = call("getWellKnownConfigOptions")
        assertEquals(expected, answer.data.getString("androidSigningKeySignature"))
        assertEquals(activity.packageName, answer.data.getString("androidPackageName"))

        info.signingInfo = null
        assertEquals("Failed to retrieve signature", call("getWellKnownConfigOptions").error)
    }

    @Test
    fun idiomAndOrientationFollowPortraitOnly() {
        assertEquals("phone", call("getUserInterfaceIdiom").data.getString("idiom"))
        call("allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        call("forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun screenshotsToggleFlagSecureAndThePreference() {
        call("setScreenshotsEnabled", JSObject().put("enable", false))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(FendatorSystem.getPreferences(activity).getBoolean(FendatorSystem.PREF_DISABLE_SCREENSHOTS, false))

        call("setScreenshotsEnabled", JSObject().put("enable", true))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertFalse(FendatorSystem.getPreferences(activity).getBoolean(FendatorSystem.PREF_DISABLE_SCREENSHOTS, true))
    }

    @Test
    fun telephoneUrlsOpenTheDialerOrReportFailure() {
        assertEquals("Must provide a url to open", call("openTelephoneUrl").error)
        assertEquals("Must provide a telephone url", call("openTelephoneUrl", JSObject().put("url", "https://x")).error)

        assertTrue(call("openTelephoneUrl", JSObject().put("url", "tel:123")).data.getBoolean("completed"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:123", dial.dataString)

        // Nothing resolves the dialer and no package is named "tel:123": both intents fail.
        shadowOf(activity.application as Application).checkActivities(true)
        assertFalse(call("openTelephoneUrl", JSObject().put("url", "tel:123")).data.getBoolean("completed"))
    }

    @Test
    fun insetsFromMainActivityReachTheEventAndGetWindowInsets() {
        caller.listen("FendatorSystem", "windowInsetsChanged")
        val density = activity.resources.displayMetrics.density
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, (24 * density).toInt(), 0, (48 * density).toInt()))
            .build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)

        val event = caller.await("windowInsetsChanged")!!.data
        assertEquals(24, event.getInt("topInset"))
        assertEquals(48, event.getInt("bottomInset"))
        assertEquals((24 * density).toInt(), FendatorSystem.topInsetPx)
        val answer = call("getWindowInsets").data
        assertEquals(24, answer.getInt("topInset"))
        assertEquals(48, answer.getInt("bottomInset"))
    }

    @Test
    fun loggingFlagAndPlainCallsResolve() {
        call("enableValritorLogging", JSObject().put("enabled", true))
        assertTrue(FendatorSystem.isValritorLoggingEnabled())
        call("enableValritorLogging")
        assertFalse(FendatorSystem.isValritorLoggingEnabled())
        for (method in listOf("disableScrolling", "logoutNotification", "updateStatusBarColor")) {
            assertEquals(null, call(method).error)
        }
        assertEquals(null, caller.call("FendatorChirper", "registerAndActivate").error)
        assertEquals(null, caller.call("FendatorChirper", "deactivate").error)
        assertEquals(null, caller.call("FendatorMail", "composeMail").error)
    }
}
