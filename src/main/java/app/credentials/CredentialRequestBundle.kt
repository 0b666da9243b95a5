package app.credentials

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle
import c3.b_2
import c3.g1_2
import c3.g_2

abstract class CredentialRequestBundle {
    companion object {
        fun buildDisplayBundle(request: b_2, context: Context): Bundle {
            val requestBundle = request.b()
            val displayBundle = request.c().a()
            // g_2 requests get the g1_2.b icon; every other request type falls back to g1_2.a.
            val displayIcon = when (request) {
                is g_2 -> g1_2.b
                else -> g1_2.a
            }

            // Set request display info
            displayBundle.putParcelable(
                "androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON",
                Icon.createWithResource(context, displayIcon)
            )
            // The display info is nested under its own key inside the request bundle, which is
            // what the caller receives.
            requestBundle.putBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO", displayBundle)

            return requestBundle
        }
    }
}
