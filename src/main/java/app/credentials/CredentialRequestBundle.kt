/*
 * Builds the bundle that describes a credential-creation request. It takes the request's
 * credential data, nests its display info, with a credential-type icon added, under a display-info
 * key, and returns that credential-data bundle.
 */
package app.credentials

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.R

abstract class CredentialRequestBundle {
    companion object {
        fun buildDisplayBundle(request: CreateCredentialRequest, context: Context): Bundle {
            val requestBundle = request.credentialData
            // toBundle() supplies the display fields, and the icon chosen below goes into this
            // display bundle rather than into the request bundle.
            val displayBundle = request.displayInfo.toBundle()
            // Passkey requests get the passkey icon; every other request type falls back to the generic
            // sign-in icon.
            val displayIcon = when (request) {
                is CreatePublicKeyCredentialRequest -> R.drawable.ic_passkey
                else -> R.drawable.ic_other_sign_in
            }

            // Set request display info
            displayBundle.putParcelable(
                "androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON",
                Icon.createWithResource(context, displayIcon)
            )
            requestBundle.putBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO", displayBundle)

            return requestBundle
        }
    }
}
