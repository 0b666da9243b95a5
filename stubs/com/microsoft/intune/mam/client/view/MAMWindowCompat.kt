// Stand-in for the Intune MAM SDK's Window wrapper: hands on to Window.clearFlags.
package com.microsoft.intune.mam.client.view

import android.view.Window

object MAMWindowCompat {
    @JvmStatic
    fun clearFlags(window: Window, flags: Int) = window.clearFlags(flags)
}
