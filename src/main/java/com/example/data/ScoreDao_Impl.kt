/*
 * Implements ScoreDao on Room for the high_scores table. Inserts go through an adapter that binds
 * each ScoreEntity into an INSERT OR REPLACE statement. Each read is a Flow that Room re-runs
 * whenever high_scores changes; it emits either mapped ScoreEntity rows or one aggregate value
 * built by createIntFlow. The two writes suspend and run through performSuspending on a writable
 * connection inside a transaction.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

public class ScoreDao_Impl(
  __db: RoomDatabase,
) : ScoreDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfScoreEntity: EntityInsertAdapter<ScoreEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfScoreEntity = object : EntityInsertAdapter<ScoreEntity>() {
      // nullif(?, 0) binds an id of 0 as NULL so the table picks the key, and OR REPLACE
      // overwrites any existing row that has the same key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `high_scores` (`id`,`score`,`level`,`foodsEaten`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ScoreEntity) {
        // Bind indexes start at 1 and follow the column order of the INSERT; Int fields are
        // widened because integers are bound as Long.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.score.toLong())
        statement.bindLong(3, entity.level.toLong())
        statement.bindLong(4, entity.foodsEaten.toLong())
        statement.bindLong(5, entity.timestamp)
      }
    }
  }

  /**
   * Resolves to the row id of the inserted or replaced row.
   */
  public override suspend fun insertScore(score: ScoreEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfScoreEntity.insertAndReturnId(_connection, score)
    _result
  }

  public override fun getTopScores(): Flow<List<ScoreEntity>> {
    val _sql: String = "SELECT * FROM high_scores ORDER BY score DESC"
    // Each change to high_scores re-runs the query and emits a new list, highest score first; rows
    // with equal scores come in no defined order.
    return createFlow(__db, false, arrayOf("high_scores")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name once per run, and the lookup throws if the table lacks one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfFoodsEaten: Int = getColumnIndexOrThrow(_stmt, "foodsEaten")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ScoreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScoreEntity
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpScore: Int = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpLevel: Int = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpFoodsEaten: Int = _stmt.getLong(_columnIndexOfFoodsEaten).toInt()
          val _tmpTimestamp: Long = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ScoreEntity(_tmpId, _tmpScore, _tmpLevel, _tmpFoodsEaten, _tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when mapping throws, so the statement is always closed.
        _stmt.close()
      }
    }
  }

  public override fun getHighScore(): Flow<Int?> = createIntFlow("SELECT MAX(score) FROM high_scores")

  /**
   * COUNT(*) yields 0 rather than NULL on an empty table, so the elvis only narrows the type to
   * Int.
   */
  public override fun getTotalGamesCount(): Flow<Int> = createIntFlow("SELECT COUNT(*) FROM high_scores").map { it ?: 0 }

  public override fun getTotalFoodsEaten(): Flow<Int?> = createIntFlow("SELECT SUM(foodsEaten) FROM high_scores")

  // One-column aggregate over high_scores: null where SQL gives NULL (MAX or SUM of no rows).
  private fun createIntFlow(_sql: String): Flow<Int?> = createFlow(__db, false, arrayOf("high_scores")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0).toInt() else null
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearAllScores() {
    val _sql: String = "DELETE FROM high_scores"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE; the flows above then re-emit, for example null from MAX
        // and 0 from COUNT.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
