// Stand-in for the Intune MAM SDK's component look-up. Nothing is enrolled or registered here:
// it hands out the stand-in enrollment manager, notification registry and log wrapper.
package com.microsoft.intune.mam.client.app

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.log.MAMLogHandlerWrapper
import com.microsoft.intune.mam.policy.MAMEnrollmentManager

object MAMComponents {
    private val components: Map<Class<*>, Any> = mapOf(
        MAMEnrollmentManager::class.java to MAMEnrollmentManager.Local(),
        MAMNotificationReceiverRegistry::class.java to MAMNotificationReceiverRegistry(),
        MAMLogHandlerWrapper::class.java to MAMLogHandlerWrapper(),
    )

    @JvmStatic
    fun <T> get(componentClass: Class<T>): T? = componentClass.cast(components[componentClass])
}
