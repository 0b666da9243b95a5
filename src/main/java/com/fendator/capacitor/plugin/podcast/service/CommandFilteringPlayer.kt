/*
 * Wraps an ExoPlayer so media controllers never see or get offered the three skip-back and
 * default-position commands below, while every other command is reported exactly as the wrapped
 * player reports it.
 */
package com.fendator.capacitor.plugin.podcast.service

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class CommandFilteringPlayer(
    player: ExoPlayer,
) : ForwardingPlayer(player) {
    // Player commands that are hidden from media controllers
    private val disabledCommands = intArrayOf(
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
    )

    override fun isCommandAvailable(command: Int): Boolean {
        return !disabledCommands.contains(command) && super.isCommandAvailable(command)
    }

    /**
     * Rebuilds the wrapped player's command set with the blocked commands removed.
     */
    override fun getAvailableCommands(): Player.Commands {
        val builder = super.getAvailableCommands().buildUpon()
        for (command in disabledCommands) {
            builder.remove(command)
        }
        return builder.build()
    }
}
