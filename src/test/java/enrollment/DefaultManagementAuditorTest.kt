/*
 * Checks how DefaultManagementAuditor picks a management mode and lists active policies when every
 * input comes from a lambda: the enrolled account, the current identity, the enrollment manager,
 * the policy and the MSAL flag. The Enrollment fake returns a fixed status and records the
 * arguments of each lookup, which shows which overload the auditor chose. Robolectric shadows of
 * UserManager and DevicePolicyManager, reached through one activity, supply the work-profile and
 * device-owner state, and the tests change that state between audits.
 */
package enrollment

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.UserManager
import com.microsoft.intune.mam.policy.AppPolicy
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import com.microsoft.intune.mam.policy.MAMEnrollmentManager.Result
import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback
import com.microsoft.intune.mam.policy.NotificationRestriction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultManagementAuditorTest {
    /**
     * One activity serves every audit in a test, so shadow changes made through its system
     * services carry over to the later audits of that test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * A null status stands for no registration result. Each overload appends its arguments in call
     * order, so queries records both which overload was used and with what.
     */
    private class Enrollment(val status: Result?) : MAMEnrollmentManager {
        val queries = mutableListOf<List<String>>()
        override fun getRegisteredAccountStatus(upn: String) = status.also { queries += listOf(upn) }
        override fun getRegisteredAccountStatus(upn: String, aadId: String) = status.also { queries += listOf(upn, aadId) }
        override fun unregisterAccountForMAM(upn: String, aadId: String) {}
        override fun registerAuthenticationCallback(callback: MAMServiceAuthenticationCallback) {}
    }

    /**
     * The defaults model a device with no enrolled account and no policy. The fixed identity lets
     * lookups that fall back to it be recognised.
     */
    private fun audit(enrollment: Enrollment, account: EnrolledAccount? = null, policy: AppPolicy? = null) =
        DefaultManagementAuditor(
            enrolledAccountProvider = { account },
            currentIdentityProvider = { "identity@example.com" },
            enrollmentManagerProvider = { enrollment },
            policyProvider = { policy },
            isMsalConfiguredProvider = { true },
        ).audit(activity)

    @Test
    fun registrationIsLookedUpByEnrolledAccountOrCurrentIdentity() {
        val enrollment = Enrollment(Result.PENDING)
        audit(enrollment)
        // A blank UPN falls back to the current identity but still passes the account's AAD id, so
        // the two-argument lookup is used; an account with a null AAD id uses the one-argument
        // lookup with its own UPN.
        audit(enrollment, EnrolledAccount(" ", "aad-1"))
        audit(enrollment, EnrolledAccount("user@example.com", null))
        assertEquals(
            listOf(listOf("identity@example.com"), listOf("identity@example.com", "aad-1"), listOf("user@example.com")),
            enrollment.queries,
        )
        // With no registration status the device counts as unmanaged.
        assertEquals(ManagementMode.UNMANAGED, audit(Enrollment(null)).managementMode)
    }

    @Test
    fun registeredAccountGetsTheDeviceManagementMode() {
        // ENROLLMENT_SUCCEEDED with no device management gives MAM_ONLY.
        assertEquals(ManagementMode.MAM_ONLY, audit(Enrollment(Result.ENROLLMENT_SUCCEEDED)).managementMode)
        shadowOf(activity.getSystemService(UserManager::class.java)).setManagedProfile(true)
        // A managed profile turns MDM_ENROLLED into MDM_BYOD.
        assertEquals(ManagementMode.MDM_BYOD, audit(Enrollment(Result.MDM_ENROLLED)).managementMode)
        val devicePolicy = shadowOf(activity.getSystemService(DevicePolicyManager::class.java))
        // Corporate ownership is recognised in two ways, an organisation-owned device with a
        // managed profile or a device owner, and each turns the same MDM_ENROLLED status into
        // MDM_CORPORATE. The first flag is cleared before the owner is set, so the second
        // assertion rests on the owner alone.
        devicePolicy.setOrganizationOwnedDeviceWithManagedProfile(true)
        assertEquals(ManagementMode.MDM_CORPORATE, audit(Enrollment(Result.MDM_ENROLLED)).managementMode)
        devicePolicy.setOrganizationOwnedDeviceWithManagedProfile(false)
        devicePolicy.setDeviceOwner(ComponentName("com.google.android.apps.work.clouddpc", "Admin"))
        assertEquals(ManagementMode.MDM_CORPORATE, audit(Enrollment(Result.MDM_ENROLLED)).managementMode)
    }

    @Test
    fun policiesAreListedInFixedOrderWhetherRegisteredOrNot() {
        // Every check in this policy is restrictive, so all five names appear and their order is
        // pinned down.
        val strict = object : AppPolicy {
            override val isPinRequired = true
            override val isScreenCaptureAllowed = false
            override val isManagedBrowserRequired = true
            override val notificationRestriction = NotificationRestriction.BLOCKED
            override fun diagnosticIsFileEncryptionInUse() = true
        }
        // Enrollment(null) shows that policies are read even when no account is registered.
        val result = audit(Enrollment(null), policy = strict)
        assertEquals(
            "PIN_REQUIRED,SCREEN_CAPTURE_BLOCKED,FILE_ENCRYPTION_REQUIRED,MANAGED_BROWSER_REQUIRED,NOTIFICATION_RESTRICTED",
            result.activePolicies,
        )
        // Only notificationRestriction is overridden, and the other members keep AppPolicy's
        // defaults, which restrict nothing, so exactly one name is expected.
        val orgData = object : AppPolicy {
            override val notificationRestriction = NotificationRestriction.BLOCK_ORG_DATA
        }
        assertEquals("NOTIFICATION_RESTRICTED_ORG_DATA_ONLY", audit(Enrollment(null), policy = orgData).activePolicies)
        // With no policy at all the list is an empty string rather than null.
        assertEquals("", audit(Enrollment(null)).activePolicies)
        // The JSON carries the mode's name in lower case.
        assertEquals("unmanaged", result.toJsonObject().getString("managementMode"))
    }
}
