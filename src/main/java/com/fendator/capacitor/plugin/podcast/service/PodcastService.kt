/*
 * Runs background podcast playback as a Media3 session service. onCreate builds an ExoPlayer that
 * streams over the app's shared OkHttp client and probes progressive media with a fixed set of
 * container extractors. It wraps that player in CommandFilteringPlayer and publishes it in a
 * single MediaSession that every controller receives. Tapping the notification opens the app
 * through a lazily built PendingIntent. The player and session are released together when the task
 * is removed or the service is destroyed, and after that no session is handed out.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.app.PendingIntent
import android.content.Intent
import com.microsoft.intune.mam.client.app.MAMPendingIntent
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.app.App
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.session.MediaSessionService
import androidx.media3.session.MediaSession
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import packages.PackageManagerCalls

/**
 * Media session service that plays podcasts in the background.
 */
class PodcastService : MediaSessionService() {
    private var session: MediaSession? = null
    private val sessionActivity = lazy { createSessionActivity(this) }

    private fun createSessionActivity(podcastService: PodcastService): PendingIntent {
        // Falls back to an explicit MainActivity intent when the package manager reports no launch
        // intent for this package.
        val launchIntent = PackageManagerCalls.getLaunchIntentForPackage(
            podcastService.packageManager,
            podcastService.packageName
        ) ?: Intent(podcastService, MainActivity::class.java)

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT makes request code 0 reuse and update an existing matching intent.
        return MAMPendingIntent.getActivity(
            podcastService,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createDataSource(podcastService: PodcastService): DataSource {
        // Throws ClassCastException if the application object is not App.
        val app = podcastService.application as App
        val okHttpClient = app.httpClient

        return androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(okHttpClient).createDataSource()
    }

    private fun createExtractors(): Array<androidx.media3.extractor.Extractor> = arrayOf(
        androidx.media3.extractor.mp3.Mp3Extractor(),
        Mp4Extractor(),
        androidx.media3.extractor.amr.AmrExtractor(),
        androidx.media3.extractor.ogg.OggExtractor(),
        androidx.media3.extractor.wav.WavExtractor()
    )

    /**
     * Releases the player before its session and clears the field, so the second call when
     * onTaskRemoved is followed by onDestroy does nothing.
     */
    private fun releaseSession() {
        session?.let {
            it.player.release()
            it.release()
        }
        session = null
    }

    override fun onCreate() {
        super.onCreate()

        val notificationProvider = DefaultMediaNotificationProvider.Builder(this)
            .build()
        setMediaNotificationProvider(notificationProvider)

        val mediaSourceFactory = DefaultMediaSourceFactory(
            DataSource.Factory { createDataSource(this) }, { createExtractors() }
        )

        val player = ExoPlayer
            .Builder(this, mediaSourceFactory)
            .build()

        session = MediaSession.Builder(this, CommandFilteringPlayer(player))
            .setSessionActivity(sessionActivity.value).build()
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

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return session
    }
}
