package com.fendator.capacitor.plugin.podcast.service

import c4.n0_2
import c4.w
import k4.k0_2

internal class CommandFilteringPlayer(
    player: k0_2,
) : w(player) {
    // Player commands that are hidden from media controllers
    private val disabledCommands = intArrayOf(
        7,
        6,
        4,
    )

    /**
     * A command counts as available only if it is not disabled and the wrapped player also allows
     * it.
     */
    override fun M0(command: Int): Boolean {
        return !disabledCommands.contains(command) && super.M0(command)
    }

    /**
     * Starts from the wrapped player's commands and removes each disabled one.
     */
    override fun b0(): n0_2.b_2 {
        val builder = super.b0().b()
        for (command in disabledCommands) {
            builder.g(command)
        }
        return builder.f()
    }
}
