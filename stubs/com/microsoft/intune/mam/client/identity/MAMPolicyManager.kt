// Stand-in for the Intune MAM SDK's MAMPolicyManager, the identity and policy look-up. No identity
// is registered here, and the policy restricts nothing.
package com.microsoft.intune.mam.client.identity

import android.content.Context
import com.microsoft.intune.mam.policy.AppPolicy

object MAMPolicyManager {
    /** The current MAM identity (UPN) of the context's UI: none is registered. */
    fun getUIPolicyIdentity(context: Context): String? = null

    /** The policy for the context: the default, which restricts nothing. */
    fun getPolicy(context: Context): AppPolicy = object : AppPolicy {}
}
