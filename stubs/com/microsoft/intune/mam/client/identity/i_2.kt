// Stand-in for the Intune MAM SDK's identity and policy look-up, under the shrunk name the callers
// use. No identity is registered here, and the policy restricts nothing.
package com.microsoft.intune.mam.client.identity

import android.content.Context
import com.microsoft.intune.mam.policy.AppPolicy

object i_2 {
    /** The current MAM identity (UPN) of the context: none is registered. */
    fun a(context: Context): String? = null

    /** The policy for the context: the default, which restricts nothing. */
    fun b(context: Context): AppPolicy = object : AppPolicy {}
}
