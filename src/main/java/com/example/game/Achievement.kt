/*
 * Holds one achievement's unlock state, which defaults to locked with no unlock time.
 */
package com.example.game

data class Achievement(
    val id: AchievementId,
    val unlocked: Boolean = false,
    val unlockedAt: Long? = null
)
