// Stand-in for the Intune MAM SDK's alert dialog builder, under the shrunk name the callers use:
// a plain android.app.AlertDialog.Builder.
package com.microsoft.intune.mam.client.app

import android.app.AlertDialog
import android.content.Context

open class g0_2(context: Context) : AlertDialog.Builder(context)
