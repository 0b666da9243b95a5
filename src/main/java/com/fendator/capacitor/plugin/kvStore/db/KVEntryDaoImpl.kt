/*
 * Implements the key-value entry DAO on a Room database by running hand-written SQLite statements
 * against the kv_entry table. Each method gets a connection through performSuspending, prepares
 * one statement, binds arguments by 1-based position and steps it once. Writes ask for a writable
 * connection inside a transaction, and reads ask for a read-only one. Inserts go through a private
 * adapter that owns the SQL and its bind order, while reads map columns back into KVEntry or
 * TimestampedEntryMetadata by hand.
 */
package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import dao.KVEntryDao

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RemoveRedundantQualifierName", "LocalVariableName")
internal class KVEntryDaoImpl(
  private val __db: RoomDatabase
) : KVEntryDao {
  private val __insertionAdapterOfKVEntry: EntityInsertAdapter<KVEntry> =
      KVEntryInsertionAdapter()


  /**
   * The adapter's SQL is INSERT OR REPLACE, so an entry that conflicts with an existing row
   * overwrites it instead of failing.
   */
  override suspend fun insert(entry: KVEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertionAdapterOfKVEntry.insert(_connection, entry)
  }

  override suspend fun deleteByKey(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        DELETE
        FROM kv_entry
        WHERE `key` = ?
    """.trimIndent()
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    }
  }

  override suspend fun deleteExpiredEntries(expiresBefore: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        DELETE
        FROM kv_entry
        WHERE `expiresAt` IS NOT NULL
          AND `expiresAt` < ?
    """.trimIndent()
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      // The test is strict and skips null expiries: with expiresBefore 1000, a row expiring at 999
      // is removed, while one at 1000 and rows with no expiry stay.
      _stmt.bindLong(_argIndex, expiresBefore)
      _stmt.step()
    }
  }

  /**
   * No expiry filter is applied here, so an expired row that has not yet been deleted is still
   * returned.
   */
  override suspend fun findByKey(key: String): KVEntry? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        SELECT *
        FROM kv_entry
        WHERE `key` = ?
        LIMIT 1
    """.trimIndent()
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      // Columns are found by name because the query selects *, and a missing column throws instead
      // of reading the wrong data.
      val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
      val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
      val _columnIndexOfEncrypted: Int = getColumnIndexOrThrow(_stmt, "encrypted")
      val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: KVEntry?
      if (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfKey)
        val _tmpValue: String
        _tmpValue = _stmt.getText(_columnIndexOfValue)
        val _tmpEncrypted: Boolean
        val _tmp: Int
        // The flag is stored as an integer, and any nonzero value reads as true, matching the 1 or
        // 0 written by the insert adapter.
        _tmp = _stmt.getLong(_columnIndexOfEncrypted).toInt()
        _tmpEncrypted = _tmp != 0
        val _tmpExpiresAt: Long?
        if (_stmt.isNull(_columnIndexOfExpiresAt)) {
          _tmpExpiresAt = null
        } else {
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _result = KVEntry(_tmpKey,_tmpValue,_tmpEncrypted,_tmpExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * The expiry filter is optional. A null nowEpochMillis makes the first test true, so the row is
   * returned whatever its expiry; otherwise the row must have no expiry or expire strictly after
   * now. With expiresAt 1000, now 1500 gives null and now 900 gives the timestamps.
   */
  override suspend fun getMetadata(key: String, nowEpochMillis: Long?): TimestampedEntryMetadata? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        SELECT createdAt, updatedAt
        FROM kv_entry
        WHERE `key` = ? AND (? IS NULL OR `expiresAt` IS NULL OR `expiresAt` > ?)
        LIMIT 1
    """.trimIndent()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      // nowEpochMillis fills two placeholders, the null test and the comparison, so it is bound
      // twice in the same way.
      _argIndex++
      if (nowEpochMillis == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, nowEpochMillis)
      }
      _argIndex++
      if (nowEpochMillis == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, nowEpochMillis)
      }
      val _result: TimestampedEntryMetadata?
      if (_stmt.step()) {
        val _tmpCreatedAt: Long
        // Reads by position, which relies on the SELECT listing createdAt before updatedAt.
        _tmpCreatedAt = _stmt.getLong(0)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(1)
        _result = TimestampedEntryMetadata(_tmpCreatedAt,_tmpUpdatedAt)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * The column list and the bind indexes must stay in the same order.
   */
  private class KVEntryInsertionAdapter() : EntityInsertAdapter<KVEntry>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `kv_entry` (`key`,`value`,`encrypted`,`expiresAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: KVEntry) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      val _tmp: Int = if (entity.encrypted) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      val _tmpExpiresAt: Long? = entity.expiresAt
      if (_tmpExpiresAt == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpExpiresAt)
      }
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
