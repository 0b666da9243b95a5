/*
 * Keeps one process-wide Room database holding the kv_entry table. getDatabase builds it on demand
 * from the application context behind a double-checked lock. The database is registered with the
 * single migration from schema 1 to 2, and getMigration returns that same migration object.
 */
package com.fendator.capacitor.plugin.kvStore.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dao.KVEntryDao

abstract class AppDatabase : RoomDatabase() {
  abstract fun kvEntryDao(): KVEntryDao

  companion object {
    /**
     * Volatile, so a thread that passes the unlocked first check sees a fully built instance.
     */
    @Volatile
    private var instance: AppDatabase? = null
    private val lock = Any()

    // Adds the timestamp columns and fills them for existing rows with the current time
    private val MIGRATION_1_2 = object : Migration(1, 2) {
      // Both columns are added with DEFAULT 0 so existing rows satisfy NOT NULL, then the zeros
      // are replaced. For example, a row from version 1 ends with createdAt and updatedAt both
      // equal to the time of the migration.
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE kv_entry ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE kv_entry ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")

        val now = System.currentTimeMillis()
        db.execSQL("UPDATE kv_entry SET createdAt = $now WHERE createdAt = 0")
        db.execSQL("UPDATE kv_entry SET updatedAt = $now WHERE updatedAt = 0")
      }
    }

    fun getDatabase(context: Context): AppDatabase {
      // The second null check inside the lock means two callers racing on first use still build
      // only one database.
      return instance ?: synchronized(lock) {
        instance ?: buildDatabase(context).also { instance = it }
      }
    }

    private fun buildDatabase(context: Context): AppDatabase {
      // The singleton holds the application context rather than the caller's context.
      val applicationContext = context.applicationContext
      return Room.databaseBuilder(
        applicationContext,
        AppDatabase::class.java,
        "App-Database.db"
      ).addMigrations(MIGRATION_1_2)
        .build()
    }

    /**
     * Returns the same object that buildDatabase registers.
     */
    fun getMigration(): Migration {
      return MIGRATION_1_2
    }
  }
}
