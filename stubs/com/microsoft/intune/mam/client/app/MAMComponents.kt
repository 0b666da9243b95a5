// Stand-in for the Intune MAM SDK's component look-up and app-state checks. Nothing is enrolled or
// registered here: it hands out the stand-in enrollment manager, notification registry and log
// wrapper; no app is managed, and the company portal counts as installed when its package is.
package com.microsoft.intune.mam.client.app

import android.content.Context
import android.content.pm.PackageManager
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

    /** Whether the app is managed: nothing registers a policy here. */
    fun isManagedApp(context: Context): Boolean = false

    /** Whether the company portal app is installed. */
    fun isCompanyPortalInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.microsoft.windowsintune.companyportal", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
