/*
 * Concrete Room database behind SnakeDatabase, supplying the schema and the hooks Room calls when
 * the file is opened. createOpenDelegate creates the table and records an identity hash in
 * room_master_table. On each open, it checks the live high_scores schema against the expected
 * columns. createInvalidationTracker registers high_scores so the DAO's Flows emit again after
 * writes, and clearAllTables empties that table. The ScoreDao implementation is built on the first
 * scoreDao() call and then reused.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class SnakeDatabase_Impl : SnakeDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent callers share one ScoreDao_Impl.
   */
  private val _scoreDao: Lazy<ScoreDao> = lazy {
    ScoreDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database version; the hash strings are what Room compares with the
    // hash stored in the file to detect a schema change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "a9d316ae09cda5b430db103054b74b98", "93000e4b10d8afa043705e5ad1ea2e8d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must match the TableInfo built in onValidateSchema,
        // or validation fails on open.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `high_scores` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `score` INTEGER NOT NULL, `level` INTEGER NOT NULL, `foodsEaten` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row for the hash, so recreating the tables does not
        // duplicate it.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a9d316ae09cda5b430db103054b74b98')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped; room_master_table stays, and createAllTables
        // overwrites its hash.
        connection.execSQL("DROP TABLE IF EXISTS `high_scores`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Invalidation tracking is initialised on every open, so the Flow queries observe later
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsHighScores: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, notNull, primary-key position (1 for id, 0 for the others),
        // default value and origin.
        _columnsHighScores.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighScores.put("score", TableInfo.Column("score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighScores.put("level", TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighScores.put("foodsEaten", TableInfo.Column("foodsEaten", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighScores.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHighScores: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHighScores: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHighScores: TableInfo = TableInfo("high_scores", _columnsHighScores, _foreignKeysHighScores, _indicesHighScores)
        // Reads the table as it actually exists in the database file.
        val _existingHighScores: TableInfo = read(connection, "high_scores")
        // Any difference in columns, foreign keys or indices fails validation, and the message
        // shows both the expected and the found form.
        if (!_infoHighScores.equals(_existingHighScores)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |high_scores(com.example.data.ScoreEntity).
              | Expected:
              |""".trimMargin() + _infoHighScores + """
              |
              | Found:
              |""".trimMargin() + _existingHighScores)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The trailing names are the tracked tables; the maps are empty because there are no shadow
    // tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "high_scores")
  }

  public override fun clearAllTables() {
    // false tells Room the table has no foreign keys to account for while clearing.
    super.performClear(false, "high_scores")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ScoreDao::class, ScoreDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // No auto-migrations are declared, so this set and the list below are both empty.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun scoreDao(): ScoreDao = _scoreDao.value
}
