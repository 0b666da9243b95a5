// Stand-in for MSAL for Android's exception (MSAL is not served here).
package com.microsoft.identity.client.exception

open class MsalException(val errorCode: String, message: String?) : Exception(message)
