/*
 * Audits how an activity's app and device are managed. It resolves a UPN and an optional AAD ID,
 * asks the MAM enrollment manager whether that account is registered, and classifies the
 * management mode from device-policy and user-manager state only when it is. Active app policies
 * are flattened to a flag string whether or not the account is registered, and MSAL configuration
 * is reported alongside. Each SDK or system-service lookup goes through a provider lambda whose
 * default calls a companion helper.
 */
package enrollment

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.UserManager
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.identity.MAMPolicyManager
import com.microsoft.intune.mam.policy.AppPolicy
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import com.microsoft.intune.mam.policy.NotificationRestriction
import debug.AppConfig
import platform.SdkVersions

/**
 * With the default enrolledAccountProvider returning null, the UPN always comes from the MAM UI
 * policy identity and no AAD ID is passed.
 */
internal class DefaultManagementAuditor(
    private val enrolledAccountProvider: () -> EnrolledAccount? = { null },
    private val currentIdentityProvider: (Context) -> String? = { context -> resolveIdentity(context) },
    private val enrollmentManagerProvider: () -> MAMEnrollmentManager? = { enrollmentManager() },
    private val policyProvider: (Context) -> AppPolicy? = { context -> appPolicy(context) },
    private val isMsalConfiguredProvider: () -> Boolean = { isMsalConfigured() },
    private val userManagerProvider: (Activity) -> UserManager? = { activity -> userManager(activity) },
    private val devicePolicyManagerProvider: (Activity) -> DevicePolicyManager? = { activity -> devicePolicyManager(activity) },
) : ManagementAuditor {
    override fun audit(activity: Activity): ManagementAuditResult {
        val enrollmentManager = enrollmentManagerProvider()
        val enrolledAccount = enrolledAccountProvider()
        // A blank stored UPN counts as missing, so a UPN of "" falls back to the current identity
        // provider's result.
        val upn = enrolledAccount?.upn?.takeIf { it.isNotBlank() } ?: currentIdentityProvider(activity)
        val aadId = enrolledAccount?.aadId
        val registered = isRegistered(enrollmentManager, upn, aadId)
        // Policies and MSAL status are still filled in when the account is unregistered and the
        // mode is UNMANAGED.
        return ManagementAuditResult(
            managementMode = if (registered) managementMode(activity) else ManagementMode.UNMANAGED,
            activePolicies = activePolicies(activity),
            msalConfigured = isMsalConfiguredProvider(),
        )
    }

    private fun managementMode(activity: Activity): ManagementMode {
        val devicePolicyManager = devicePolicyManagerProvider(activity)
        val userManager = userManagerProvider(activity)
        // Order decides ties: the device-owner package check or an organization-owned managed
        // profile yields corporate before a plain managed profile is taken as BYOD, and a
        // registered account with neither is MAM_ONLY.
        return when {
            devicePolicyManager?.isDeviceOwnerApp("com.google.android.apps.work.clouddpc") == true -> ManagementMode.MDM_CORPORATE
            // The short-circuit stops isOrganizationOwnedDeviceWithManagedProfile from being read
            // unless SdkVersions.isAtLeastR() is true.
            SdkVersions.isAtLeastR() && devicePolicyManager?.isOrganizationOwnedDeviceWithManagedProfile == true -> ManagementMode.MDM_CORPORATE
            userManager?.isManagedProfile == true -> ManagementMode.MDM_BYOD
            else -> ManagementMode.MAM_ONLY
        }
    }

    // An account counts as registered when enrollment succeeded or the device is MDM-enrolled.
    private fun isRegistered(enrollmentManager: MAMEnrollmentManager?, upn: String?, aadId: String?): Boolean {
        // Without an enrollment manager or a non-blank UPN there is nothing to query, so the
        // account is reported as unregistered.
        if (enrollmentManager == null || upn.isNullOrBlank()) {
            return false
        }
        // The two-argument lookup is used only when the AAD ID is non-blank; otherwise the
        // UPN-only overload is called.
        val status = if (!aadId.isNullOrBlank()) {
            enrollmentManager.getRegisteredAccountStatus(upn, aadId)
        } else {
            enrollmentManager.getRegisteredAccountStatus(upn)
        }
        return when (status) {
            MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED,
            MAMEnrollmentManager.Result.MDM_ENROLLED -> true
            else -> false
        }
    }

    private fun activePolicies(context: Context): String {
        // With no policy available the result is an empty string, not null.
        val appPolicy = policyProvider(context) ?: return ""
        val policies = mutableListOf<String>()
        if (appPolicy.isPinRequired) {
            policies += "PIN_REQUIRED"
        }
        if (!appPolicy.isScreenCaptureAllowed) {
            policies += "SCREEN_CAPTURE_BLOCKED"
        }
        if (appPolicy.diagnosticIsFileEncryptionInUse()) {
            policies += "FILE_ENCRYPTION_REQUIRED"
        }
        if (appPolicy.isManagedBrowserRequired) {
            policies += "MANAGED_BROWSER_REQUIRED"
        }
        when (appPolicy.notificationRestriction) {
            NotificationRestriction.BLOCKED -> policies += "NOTIFICATION_RESTRICTED"
            NotificationRestriction.BLOCK_ORG_DATA -> policies += "NOTIFICATION_RESTRICTED_ORG_DATA_ONLY"
            else -> Unit
        }
        // Flags keep the order of the checks, so a required PIN plus blocked screen capture gives
        // "PIN_REQUIRED,SCREEN_CAPTURE_BLOCKED", and no flags gives "".
        return policies.joinToString(",")
    }

    companion object {
        private fun resolveIdentity(context: Context): String? =
            MAMPolicyManager.getUIPolicyIdentity(context)

        private fun enrollmentManager(): MAMEnrollmentManager? =
            MAMComponents.get(MAMEnrollmentManager::class.java)

        private fun appPolicy(context: Context): AppPolicy? =
            MAMPolicyManager.getPolicy(context)

        /**
         * MSAL counts as configured whenever the signing key signature in AppConfig is non-blank.
         */
        private fun isMsalConfigured(): Boolean =
            AppConfig.androidSigningKeySignature.isNotBlank()

        private fun userManager(activity: Activity): UserManager? =
            activity.getSystemService(UserManager::class.java)

        private fun devicePolicyManager(activity: Activity): DevicePolicyManager? =
            activity.getSystemService(DevicePolicyManager::class.java)
    }
}
