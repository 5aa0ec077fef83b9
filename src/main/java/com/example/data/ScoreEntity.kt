/*
 * Room entity for one finished game; an id of 0 lets Room assign the next key on insert.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "high_scores")
data class ScoreEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val score: Int,
    val level: Int,
    val foodsEaten: Int,
    val timestamp: Long = System.currentTimeMillis()
)
