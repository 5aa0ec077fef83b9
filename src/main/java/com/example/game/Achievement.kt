package com.example.game

// ----------- STATE CLASSES -----------

data class Achievement(
    val id: AchievementId,
    val unlocked: Boolean = false,
    val unlockedAt: Long? = null
)
