/*
 * Pairs a permission check with a way to ask for it.
 */
package permission

interface PermissionRequester {
    fun hasPermission(): Boolean
    fun request()
}
