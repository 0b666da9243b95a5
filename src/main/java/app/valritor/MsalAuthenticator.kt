/*
 * Wraps an MSAL single-account client together with Intune MAM enrollment. initialize sets the MAM
 * theme, registers the MAM authentication callback and notification receivers, builds the client
 * from a config file, then loads the cached account. signIn and acquireTokenSilently then go
 * through that client. signOut deregisters from MAM, clears state and removes the config file. The
 * client, account and initialized flag are volatile because MSAL callbacks write them. Until
 * onCreated has stored the client, token and sign-in calls do nothing.
 */
package app.valritor

import android.app.Activity
import android.content.Context
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SignInParameters
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.app.MAMThemeManager
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import mam.MamAuthenticationCallback
import java.io.File

class MsalAuthenticator(
    private val context: Context,
    private val logger: MsalLogger,
    private val authConfig: AuthConfigWriter,
    private val notificationHandler: MamNotificationHandler
) {
    /**
     * Kotlin's default lazy is synchronized and computes the value only once, so a null result is
     * cached as well and never looked up again.
     */
    private val enrollmentManager = lazy {
        resolveEnrollmentManager()
    }

    /**
     * This is null until onCreated stores the client, and it becomes null again after reset.
     */
    val msalApp: ISingleAccountPublicClientApplication? get() = _msalApp
    @Volatile
    private var _msalApp: ISingleAccountPublicClientApplication? = null

    /**
     * Callers can replace the account directly, and loadCurrentAccount and reset also write the
     * backing field, so the last writer wins.
     */
    var currentAccount: IAccount?
        get() = _currentAccount
        set(value) {
            _currentAccount = value
        }
    @Volatile
    private var _currentAccount: IAccount? = null

    /**
     * This is set only in onCreated. A failed client creation leaves it false, so the next
     * initialize call retries the full setup.
     */
    @Volatile
    private var initialized = false

    /**
     * The silent and interactive requests use the same scope list.
     */
    val scopes = listOf("User.Read")

    /**
     * Errors from the enrollment manager are logged rather than rethrown, so sign-out cleanup
     * carries on after a failure.
     */
    private fun deregisterFromMam(account: IAccount) = try {
        getEnrollmentManager()?.unregisterAccountForMAM(account.username, account.id)
        logger.logInfo("Deregistered from Valritor MAM for user ${account.username}")
    } catch (ex: Exception) {
        logger.logError("Failed to deregister from Valritor MAM.", ex)
    }

    /**
     * Deletion is tried first. Only when deleteConfig returns false is the file truncated to zero
     * bytes, so that no config content survives.
     */
    private fun deleteAuthConfigFile() {
        if (authConfig.deleteConfig()) {
            logger.logInfo("Auth config file deleted successfully.")
            return
        }

        logger.logWarning("Failed to delete auth config file.")
        // fallback: overwrite with empty content
        try {
            authConfig.configFile().writeText("")
            logger.logInfo("Auth config file overwritten with empty content as fallback.")
        } catch (ex: Exception) {
            logger.logError("Failed to overwrite auth config file as fallback.", ex)
        }
    }

    private fun resolveEnrollmentManager(): MAMEnrollmentManager? =
        MAMComponents.get(MAMEnrollmentManager::class.java)

    fun getEnrollmentManager(): MAMEnrollmentManager? = enrollmentManager.value

    /**
     * Both account callbacks report true even when the account is null. Only onError reports
     * false.
     */
    private fun loadCurrentAccount(onComplete: (Boolean) -> Unit) {
        // Runs only from onCreated, after _msalApp is set; if it were null,
        // onComplete would never be called.
        msalApp?.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountChanged(priorAccount: IAccount?, newAccount: IAccount?) {
                logger.logInfo("Account changed from ${priorAccount?.username ?: "no prior account"} to ${newAccount?.username ?: "no current account"}")
                _currentAccount = newAccount
                onComplete(true)
            }

            override fun onAccountLoaded(activeAccount: IAccount?) {
                logger.logInfo("Account loaded: ${activeAccount?.username ?: "no active account"}")
                _currentAccount = activeAccount
                onComplete(true)
            }

            override fun onError(exception: MsalException) {
                logger.logError("Loading account failed", exception)
                onComplete(false)
            }
        })
    }

    /**
     * This clears everything that initialize sets, so the next initialize call runs the whole
     * setup again.
     */
    private fun reset() {
        _msalApp = null
        _currentAccount = null
        initialized = false
    }

    /**
     * onComplete fires once: immediately when already initialized and not forced; after loading
     * the account; or with false when creation fails. For example, initialized=true and
     * force=false gives onComplete(true) with no MSAL calls. A forced call repeats the theme,
     * callback and receiver registration.
     */
    fun initialize(authConfigFile: File, force: Boolean = false, onComplete: (Boolean) -> Unit) {
        if (initialized && !force) {
            logger.logInfo("MSAL already initialized, skipping re-initialization.")
            onComplete(true)
            return
        }

        if (force) {
            reset()
        }

        logger.logInfo("Initializing MSAL and MAM components.")

        MAMThemeManager.setAppTheme(android.R.style.Theme_Material_Light_DarkActionBar)
        // The lambdas read the fields each time they run, so the callback sees a client or account
        // that is set later.
        getEnrollmentManager()?.registerAuthenticationCallback(
            MamAuthenticationCallback(logger, { msalApp }, { currentAccount })
        )

        notificationHandler.registerReceivers()

        PublicClientApplication.createSingleAccountPublicClientApplication(
            context,
            authConfigFile,
            object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                override fun onCreated(application: ISingleAccountPublicClientApplication) {
                    logger.logInfo("MSAL app created successfully.")
                    _msalApp = application
                    // The flag is set before the account loads. If that load fails, later
                    // non-forced initialize calls still skip setup.
                    initialized = true
                    loadCurrentAccount(onComplete)
                }

                override fun onError(exception: MsalException) {
                    logger.logError("MSAL app creation failed", exception)
                    onComplete(false)
                }
            }
        )
    }

    /**
     * The authority comes from the account itself. When msalApp is null, no request is sent and
     * the callback is never invoked.
     */
    fun acquireTokenSilently(account: IAccount, callback: AuthenticationCallback) {
        val params = AcquireTokenSilentParameters.Builder()
            .withScopes(scopes)
            .forAccount(account)
            .fromAuthority(account.authority)
            .withCallback(callback)
            .build()

        msalApp?.acquireTokenSilentAsync(params)
    }

    fun signIn(activity: Activity, callback: AuthenticationCallback) {
        val params = SignInParameters.builder()
            .withActivity(activity)
            .withScopes(scopes)
            .withCallback(callback)
            .build()

        msalApp?.signIn(params)
    }

    fun signOut() {
        // The account is captured here because reset inside onSignOut clears the field before
        // deregisterFromMam's logging finishes using it.
        val account = currentAccount

        if (account == null) {
            logger.logInfo("No account to sign out.")
            return
        }

        msalApp?.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                // MAM deregistration needs the captured account. reset then leaves initialized
                // false, so a later initialize creates a fresh client.
                deregisterFromMam(account)
                reset()
                deleteAuthConfigFile()
                logger.logEvent("Successfully signed out from MSAL.", true)
            }

            // On failure nothing is reset, so the account stays current.
            override fun onError(exception: MsalException) {
                logger.logError("Sign out failed", exception)
            }
        })
    }
}
