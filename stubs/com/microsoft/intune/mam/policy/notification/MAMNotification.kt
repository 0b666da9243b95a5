// Stand-in for the Intune MAM SDK's notification types.
package com.microsoft.intune.mam.policy.notification

import com.microsoft.intune.mam.policy.MAMCAComplianceStatus
import com.microsoft.intune.mam.policy.MAMEnrollmentManager

/**
 * Only two of the MAM SDK's many notification types exist here.
 */
enum class MAMNotificationType { MAM_ENROLLMENT_RESULT, WIPE_USER_AUXILIARY_DATA }

interface MAMNotification {
    val type: MAMNotificationType
}

interface MAMUserNotification : MAMNotification {
    val userOid: String?
}

interface MAMEnrollmentNotification : MAMUserNotification {
    val enrollmentResult: MAMEnrollmentManager.Result
}

interface MAMComplianceNotification : MAMUserNotification {
    val complianceStatus: MAMCAComplianceStatus
    val complianceErrorTitle: String?
}
