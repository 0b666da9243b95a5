/*
 * Holds an enrolled account's UPN and AAD ID, either of which may be null.
 */
package enrollment

internal data class EnrolledAccount(
    val upn: String?,
    val aadId: String?,
)
