/*
 * Wraps ScoreDao, exposing its Flows as properties and filtering scores before storing them.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class ScoreRepository(private val scoreDao: ScoreDao) {
    val topScores: Flow<List<ScoreEntity>> = scoreDao.getTopScores()
    val highScore: Flow<Int?> = scoreDao.getHighScore()
    val totalGames: Flow<Int> = scoreDao.getTotalGamesCount()
    val totalFoods: Flow<Int?> = scoreDao.getTotalFoodsEaten()

    suspend fun recordScore(score: Int, level: Int, foodsEaten: Int): Long {
        // Scores of zero or below are not stored and return -1. Otherwise the new row id from
        // insertScore is returned.
        if (score <= 0) return -1L
        return scoreDao.insertScore(
            ScoreEntity(
                score = score,
                level = level,
                foodsEaten = foodsEaten,
                timestamp = System.currentTimeMillis()
            )
        )
    }

    suspend fun clearHistory() {
        scoreDao.clearAllScores()
    }
}
