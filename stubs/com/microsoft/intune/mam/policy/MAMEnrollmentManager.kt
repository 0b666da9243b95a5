// Stand-in for the Intune MAM SDK's enrollment manager. Nothing enrolls here: no account is
// registered, so every status is null and unregistering has nothing to remove.
package com.microsoft.intune.mam.policy

interface MAMEnrollmentManager {
    fun getRegisteredAccountStatus(upn: String): Result?
    fun getRegisteredAccountStatus(upn: String, aadId: String): Result?
    fun unregisterAccountForMAM(upn: String, aadId: String)
    fun registerAuthenticationCallback(callback: MAMServiceAuthenticationCallback)

    enum class Result {
        AUTHORIZATION_NEEDED, NOT_LICENSED, ENROLLMENT_SUCCEEDED, ENROLLMENT_FAILED, WRONG_USER,
        MDM_ENROLLED, UNENROLLMENT_SUCCEEDED, UNENROLLMENT_FAILED, PENDING, COMPANY_PORTAL_REQUIRED
    }

    /** The device-local manager: it holds the authentication callback and no account. */
    class Local : MAMEnrollmentManager {
        @Volatile
        var authenticationCallback: MAMServiceAuthenticationCallback? = null
            private set

        override fun getRegisteredAccountStatus(upn: String): Result? = null
        override fun getRegisteredAccountStatus(upn: String, aadId: String): Result? = null
        override fun unregisterAccountForMAM(upn: String, aadId: String) {}
        override fun registerAuthenticationCallback(callback: MAMServiceAuthenticationCallback) {
            // The callback is only stored and never asked for a token, while the MAM SDK calls
            // acquireToken when it needs one.
            authenticationCallback = callback
        }
    }
}

/** Asked by MAM for an access token for a resource of the given account. */
interface MAMServiceAuthenticationCallback {
    fun acquireToken(upn: String, aadId: String, resourceId: String): String?
}
