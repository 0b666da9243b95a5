/*
 * Subscribes to two MAM SDK notification types and logs each notification it receives.
 * registerReceivers registers a receiver lambda for enrollment results and auxiliary-data wipes,
 * once per instance. The SDK then calls receiveNotification, which passes the notification to
 * dispatchNotification, where the notification's class picks the log method. Nothing is done
 * beyond logging through MsalLogger.
 */
package app.valritor

import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import com.microsoft.intune.mam.policy.notification.MAMComplianceNotification
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification
import com.microsoft.intune.mam.policy.notification.MAMNotification
import com.microsoft.intune.mam.policy.notification.MAMNotificationType
import com.microsoft.intune.mam.policy.notification.MAMUserNotification

class MamNotificationHandler(private val logger: MsalLogger) {

    /**
     * Set once registerReceivers has run; later calls on this instance return early and add no
     * duplicate receivers.
     */
    private var registered = false

    fun registerReceivers() {
        if (registered) {
            logger.logInfo("MAM notifications already registered, skipping duplicate registration.")
            return
        }
        logger.logInfo("Registering MAM notification receivers.")
        registerReceiver(MAMNotificationType.MAM_ENROLLMENT_RESULT)
        // The auxiliary wipe notification leaves the SDK's own selective wipe in place; this
        // handler only logs.
        registerReceiver(MAMNotificationType.WIPE_USER_AUXILIARY_DATA)
        registered = true
    }

    private fun receiveNotification(notification: MAMNotification): Boolean {
        dispatchNotification(notification)
        // Returns true for every notification, whichever branch logged it.
        return true
    }

    fun registerReceiver(notificationType: MAMNotificationType) {
        // The registry is looked up on every call. If MAMComponents returns none, an error is
        // logged and the type stays unregistered.
        val registry = MAMComponents.get(
            MAMNotificationReceiverRegistry::class.java
        )
        if (registry == null) {
            logger.logError("MAMNotificationReceiverRegistry is unavailable.")
            return
        }
        registry.registerReceiver(
            { notification -> this.receiveNotification(notification) },
            notificationType
        )
    }

    private fun dispatchNotification(notification: MAMNotification?) {
        // A null notification gives the prefix "MAM Enrollment Receiver: null" and falls through
        // to the unknown-type branch.
        val prefix = "MAM Enrollment Receiver: ${notification?.type}"
        // The specific classes are checked before MAMUserNotification, so a notification that
        // matches more than one branch takes the first one.
        when (notification) {
            is MAMComplianceNotification -> logComplianceNotification(prefix, notification)
            is MAMEnrollmentNotification -> logEnrollmentNotification(prefix, notification)
            is MAMUserNotification -> logUserNotification(prefix, notification)
            else -> logger.logInfo("$prefix: Unknown notification type")
        }
    }

    private fun logComplianceNotification(prefix: String, notification: MAMComplianceNotification) {
        logger.logInfo("$prefix: ${notification.complianceStatus.name}, " +
                "complianceError: ${notification.complianceErrorTitle}")
    }

    private fun logEnrollmentNotification(prefix: String, notification: MAMEnrollmentNotification) {
        val result = notification.enrollmentResult
        val oid = notification.userOid
        // Failure-type results go to the error log and all others to info. For example,
        // NOT_LICENSED is logged as an error, while any result not listed here is logged as info.
        when (result) {
            MAMEnrollmentManager.Result.AUTHORIZATION_NEEDED,
            MAMEnrollmentManager.Result.NOT_LICENSED,
            MAMEnrollmentManager.Result.ENROLLMENT_FAILED,
            MAMEnrollmentManager.Result.WRONG_USER,
            MAMEnrollmentManager.Result.UNENROLLMENT_FAILED,
            MAMEnrollmentManager.Result.COMPANY_PORTAL_REQUIRED -> logger.logError("$prefix: ${result.name}, oid: $oid")
            else -> logger.logInfo("$prefix: ${result.name}, oid: $oid")
        }
    }

    private fun logUserNotification(prefix: String, notification: MAMUserNotification) {
        logger.logInfo("$prefix: oid: ${notification.userOid}")
    }
}
