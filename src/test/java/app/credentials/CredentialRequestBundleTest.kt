package app.credentials

import android.graphics.drawable.Icon
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialRequestBundleTest {
    private fun iconOf(request: CreateCredentialRequest) =
        CredentialRequestBundle.buildDisplayBundle(request, RuntimeEnvironment.getApplication())
            .getBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO")!!
            .getParcelable("androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON", Icon::class.java)!!.resId

    @Test fun buildDisplayBundlePicksIconByRequestType() {
        assertEquals(R.drawable.ic_passkey, iconOf(CreatePublicKeyCredentialRequest("""{"user":{"name":"n","displayName":"d"}}""")))
        assertEquals(R.drawable.ic_other_sign_in, iconOf(CreatePasswordRequest("id", "pw")))
    }
}
