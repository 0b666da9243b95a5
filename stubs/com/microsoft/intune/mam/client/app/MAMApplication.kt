// Stand-in for the Intune MAM SDK's application base class (the SDK is not served here).
// A plain Application whose onCreate hands on to onMAMCreate.
package com.microsoft.intune.mam.client.app

import android.app.Application

abstract class MAMApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        onMAMCreate()
    }

    open fun onMAMCreate() {}
}
