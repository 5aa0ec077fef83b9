/*
 * Places one power-up on the grid with a tick countdown and its maximum, both starting at 35.
 */
package com.example.game

data class PowerUpItem(
    val position: Position,
    val type: PowerUpType,
    val durationTicks: Int = 35,
    val maxDurationTicks: Int = 35
)
