/*
 * Defines the player events the podcast view model takes; SeekTo carries an absolute position,
 * SeekBy a signed delta.
 */
package app.podcast2

import app.podcast2.PodcastPlayerViewModel.PlayerEvent

object Play : PlayerEvent

object Pause : PlayerEvent

object Stop : PlayerEvent

object Resume : PlayerEvent

object ReleasePlayer : PlayerEvent

data class SeekTo(val position: Long) : PlayerEvent

data class SeekBy(val delta: Int) : PlayerEvent
