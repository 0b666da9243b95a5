// Stand-in for the Intune MAM SDK's app policy: the default restricts nothing.
package com.microsoft.intune.mam.policy

interface AppPolicy {
    val isPinRequired: Boolean get() = false
    val isScreenCaptureAllowed: Boolean get() = true
    val isManagedBrowserRequired: Boolean get() = false
    val notificationRestriction: NotificationRestriction get() = NotificationRestriction.UNRESTRICTED
    fun diagnosticIsFileEncryptionInUse(): Boolean = false
}

enum class NotificationRestriction { UNRESTRICTED, BLOCK_ORG_DATA, BLOCKED }

enum class MAMCAComplianceStatus { COMPLIANT, NOT_COMPLIANT, PENDING, UNKNOWN }
