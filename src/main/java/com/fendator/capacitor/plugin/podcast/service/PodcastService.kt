package com.fendator.capacitor.plugin.podcast.service

import android.app.PendingIntent
import android.content.Intent
import com.microsoft.intune.mam.client.app.x0_2
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.app.App
import h4.g_2
import k4.k0_2
import k5.l_2
import x5.fb
import x5.m7_2
import x5.o_2
import r4.q_2

/**
 * Media session service that plays podcasts in the background.
 */
class PodcastService : fb() {
    private var session: m7_2? = null
    /**
     * Lazy so the PendingIntent is only built on first use in onCreate, not while the service
     * object is being constructed.
     */
    private val sessionActivity = lazy { createSessionActivity(this) }

    private fun createSessionActivity(podcastService: PodcastService): PendingIntent {
        // If the lookup returns null, an explicit intent for MainActivity is used instead.
        val mainActivity = yc.a_2.i(
            podcastService.packageManager,
            podcastService.packageName
        ) ?: Intent(podcastService, MainActivity::class.java)

        // A fixed request code of 0 with FLAG_UPDATE_CURRENT makes repeat calls update the same
        // PendingIntent; FLAG_IMMUTABLE stops receivers from changing its intent.
        return x0_2.a(
            podcastService,
            0,
            mainActivity,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createDataSource(podcastService: PodcastService): g_2 {
        // Throws ClassCastException if the application class is not App.
        val app = podcastService.application as App
        val okHttpClient = app.httpClient

        return i4.a_2.b_2(okHttpClient).a()
    }

    private fun createExtractors(): Array<y4.j_2> = arrayOf(
        j5.g_2(),
        l_2(),
        z4.d_2(),
        l5.d_2(),
        w5.b_2()
    )

    private fun releaseSession() {
        session?.let {
            it.l().a()
            it.t()
        }
        // Cleared even when it was already null, so a second call (onTaskRemoved, then onDestroy)
        // does nothing.
        session = null
    }

    override fun onCreate() {
        super.onCreate()

        val notificationProvider = o_2.d_2(this)
            .f()
        y(notificationProvider)

        val mediaSourceFactory = q_2(
            g_2.a_2 { createDataSource(this) }, { createExtractors() }
        )

        val player = k0_2
            .b_2(this, mediaSourceFactory)
            .e()

        // Controllers get the filtered player, not the raw one.
        session = m7_2.c_2(this, CommandFilteringPlayer(player))
            .d(sessionActivity.value).c()
    }

    override fun onDestroy() {
        releaseSession()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        releaseSession()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Every controller gets the same session, and null once it has been released.
     */
    override fun s(controllerInfo: m7_2.h_2): m7_2? {
        return session
    }
}
