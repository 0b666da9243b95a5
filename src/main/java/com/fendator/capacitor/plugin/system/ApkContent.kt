/*
 * Reads the running app's signing certificate: each read of signature queries the package manager
 * again for this package's signing certificates and returns the first content signer.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature

import packages.PackageManagerCalls

class ApkContent(context: Context) {
    private val packageManager: PackageManager = context.packageManager
    private val packageName: String = context.packageName

    private val packageInfo: PackageInfo
        get() {
            return PackageManagerCalls.getPackageInfo(packageManager, packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    val signature: Signature
        get() {
            // Throws if signingInfo is null or the signer array is empty.
            return packageInfo.signingInfo!!.apkContentsSigners[0]
        }

    companion object {
        fun create(context: Context): ApkContent {
            return ApkContent(context)
        }
    }
}
