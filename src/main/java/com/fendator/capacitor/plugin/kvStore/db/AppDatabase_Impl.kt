/*
 * Gives Room the concrete database: the SQL that creates and drops kv_entry, and the version 2
 * schema used to check an existing file. It also supplies an invalidation tracker over kv_entry
 * and a lazily built DAO. Room calls the open-delegate hooks while opening the file.
 * createAllTables runs for a new file, and onPreMigrate and onPostMigrate bracket migrations.
 * onValidateSchema rejects a file whose table does not match the entity, and onOpen initializes
 * change tracking.
 */
package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import dao.KVEntryDao
import kotlin.reflect.KClass

public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built once, on the first kvEntryDao() call, and the same object is returned after
   * that.
   */
  private val kvEntryDao: Lazy<KVEntryDao> = lazy {
    KVEntryDaoImpl(this)
  }
  
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must match the end version of AppDatabase's migration. The first string is the
    // identity written into room_master_table below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "bd470a0088dc189c6bc9b1b65f042f6b", "298d763f15b8fa3c22f7dc9a8fc15a7a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // key is the primary key, so there is at most one row per key. expiresAt is the only
        // nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kv_entry` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `encrypted` INTEGER NOT NULL, `expiresAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The row with id 42 stores the identity hash that later opens compare against.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd470a0088dc189c6bc9b1b65f042f6b')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `kv_entry`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Change tracking is initialized on every open, so observers of kv_entry are notified of
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any full-text-search sync triggers before migrations run.
        dropFtsSyncTriggers(connection)
      }

      // Builds the table description the entity expects and compares it with what the file
      // actually contains. Any difference, such as a missing updatedAt column, fails validation,
      // and both descriptions are printed in the message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsKvEntry: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        // The arguments are name, type, not-null, primary-key position and default. Only key has
        // position 1, and the other columns use 0.
        _columnsKvEntry.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKvEntry.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKvEntry.put("encrypted", TableInfo.Column("encrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKvEntry.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKvEntry.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKvEntry.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKvEntry: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesKvEntry: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoKvEntry: TableInfo = TableInfo("kv_entry", _columnsKvEntry, _foreignKeysKvEntry, _indicesKvEntry)
        val _existingKvEntry: TableInfo = TableInfo.read(connection, "kv_entry")
        // A mismatch returns an invalid result instead of throwing here.
        if (!_infoKvEntry.equals(_existingKvEntry)) {
          return RoomOpenDelegate.ValidationResult(false, "kv_entry(com.fendator.capacitor.plugin.kvStore.db.KVEntry).\n Expected:\n" + _infoKvEntry + "\n Found:\n" + _existingKvEntry)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No automatic migrations are defined, so upgrades rely only on the manual migration in
   * AppDatabase.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
    return _autoMigrations
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap<String, String>()
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap<String, Set<String>>()
    // kv_entry is the only table observed, with no shadow or view tables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "kv_entry")
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap<KClass<*>, List<KClass<*>>>()
    // The DAO's type converters are declared here so Room can check that they are provided.
    _typeConvertersMap.put(KVEntryDao::class, KVEntryDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun clearAllTables() {
    // false because kv_entry has no foreign keys, matching the empty foreign-key set checked
    // during validation.
    super.performClear(false, "kv_entry")
  }

  public override fun kvEntryDao(): KVEntryDao = kvEntryDao.value
}
