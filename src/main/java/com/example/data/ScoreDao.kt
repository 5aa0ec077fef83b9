/*
 * Room DAO over the high_scores table. Four queries return Flows that emit again after the table
 * changes, and two suspend functions write to it.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ScoreDao {
    @Query("SELECT * FROM high_scores ORDER BY score DESC")
    fun getTopScores(): Flow<List<ScoreEntity>>

    /**
     * MAX and SUM give NULL over an empty table, hence Int?, while COUNT gives 0.
     */
    @Query("SELECT MAX(score) FROM high_scores")
    fun getHighScore(): Flow<Int?>

    @Query("SELECT COUNT(*) FROM high_scores")
    fun getTotalGamesCount(): Flow<Int>

    @Query("SELECT SUM(foodsEaten) FROM high_scores")
    fun getTotalFoodsEaten(): Flow<Int?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScore(score: ScoreEntity): Long

    @Query("DELETE FROM high_scores")
    suspend fun clearAllScores()
}
