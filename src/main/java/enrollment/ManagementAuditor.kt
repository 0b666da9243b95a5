/*
 * One audit, given an activity, yields the whole management result.
 */
package enrollment

import android.app.Activity

/**
 * Reports how the device and this app are managed.
 */
interface ManagementAuditor {
    fun audit(activity: Activity): ManagementAuditResult
}
