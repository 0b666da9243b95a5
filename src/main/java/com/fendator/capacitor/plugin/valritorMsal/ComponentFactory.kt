/*
 * Builds the collaborators the MSAL plugin depends on: the auth config writer, the session
 * manager, the MAM notification handler and the management auditor, plus an optional dispatcher
 * and a delay function. The session manager takes the config writer and the notification handler,
 * so those must exist before it is created. The auditor is built from a finished session manager.
 * The shared default implementation wires in the concrete classes directly.
 */
package com.fendator.capacitor.plugin.valritorMsal

import android.content.Context

import app.valritor.AuthConfigWriter
import app.valritor.MamNotificationHandler
import app.valritor.MsalAuthenticator
import app.valritor.MsalLogger

import coroutines.PluginDispatcher

import enrollment.DefaultManagementAuditor
import enrollment.EnrolledAccount
import enrollment.ManagementAuditor

import kotlinx.coroutines.delay

interface ComponentFactory {

    fun createAuthConfig(context: Context): AuthConfigWriter

    fun createSessionManager(
        context: Context,
        logger: MsalLogger,
        authConfig: AuthConfigWriter,
        notificationHandler: MamNotificationHandler,
    ): MsalAuthenticator

    fun createNotificationHandler(logger: MsalLogger): MamNotificationHandler

    fun createManagementStateProvider(sessionManager: MsalAuthenticator): ManagementAuditor

    fun getDispatcher(): PluginDispatcher? = null

    fun getDelayFunction(): suspend (Long) -> Unit = { delay(it) }

    companion object {
        fun getDefaultFactory(): ComponentFactory = defaultFactory
        private val defaultFactory = object : ComponentFactory {
            // Maps the session manager's current account to its username and id, or returns null
            // when no account is set.
            private fun enrolledAccount(sessionManager: MsalAuthenticator): EnrolledAccount? =
                sessionManager.currentAccount?.let { EnrolledAccount(it.username, it.id) }
            override fun createAuthConfig(context: Context) = AuthConfigWriter(context)
            override fun createSessionManager(
                context: Context,
                logger: MsalLogger,
                authConfig: AuthConfigWriter,
                notificationHandler: MamNotificationHandler,
            ) = MsalAuthenticator(context, logger, authConfig, notificationHandler)
            override fun createManagementStateProvider(sessionManager: MsalAuthenticator) =
                DefaultManagementAuditor(enrolledAccountProvider = { enrolledAccount(sessionManager) })
            override fun createNotificationHandler(logger: MsalLogger) = MamNotificationHandler(logger)
        }
    }
}
