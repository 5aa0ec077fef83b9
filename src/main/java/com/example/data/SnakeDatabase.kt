/*
 * Room database holding only the high_scores table, with a lazily built instance shared across the
 * process.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ScoreEntity::class], version = 1, exportSchema = false)
abstract class SnakeDatabase : RoomDatabase() {
    abstract fun scoreDao(): ScoreDao

    companion object {
        @Volatile
        private var INSTANCE: SnakeDatabase? = null

        fun getDatabase(context: Context): SnakeDatabase {
            // The volatile read skips the lock once the instance exists; only the first callers
            // contend for it.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding an Activity.
                // fallbackToDestructiveMigration drops and recreates the tables, losing all
                // scores, when the version changes and no migration is given.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SnakeDatabase::class.java,
                    "retro_snake_db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
