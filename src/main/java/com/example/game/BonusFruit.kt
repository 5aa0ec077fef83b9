/*
 * Places one fruit of a given type on the grid with a tick countdown and its maximum, both
 * starting at 30.
 */
package com.example.game

data class BonusFruit(
    val position: Position,
    val type: FruitType,
    val durationTicks: Int = 30,
    val maxDurationTicks: Int = 30
)
