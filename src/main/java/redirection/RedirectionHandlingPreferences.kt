package redirection

/**
 * The web page's choice between the old and the new handling of redirect intents. A null value
 * clears the choice, which means the new handling.
 */
interface RedirectionHandlingPreferences {
    fun setUseOldHandlingForPushNotifications(useOldHandling: Boolean?)
    fun setUseOldHandlingForLoginTab(useOldHandling: Boolean?)

    /** False when the old handling was chosen for the login tab. */
    fun isRedirectionHandlingEnabled(): Boolean
}
