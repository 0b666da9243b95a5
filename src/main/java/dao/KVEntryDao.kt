/*
 * Suspend operations on the key-value table, so they must be called from a coroutine; every lookup
 * and delete goes by key except the expiry sweep.
 */
package dao

import com.fendator.capacitor.plugin.kvStore.db.KVEntry
import com.fendator.capacitor.plugin.kvStore.db.TimestampedEntryMetadata

/**
 * The key-value table's queries; KVEntryDaoImpl runs them through Room.
 */
interface KVEntryDao {
  suspend fun insert(entry: KVEntry)

  suspend fun deleteByKey(key: String)

  suspend fun deleteExpiredEntries(expiresBefore: Long)

  suspend fun findByKey(key: String): KVEntry?

  suspend fun getMetadata(key: String, nowEpochMillis: Long?): TimestampedEntryMetadata?
}
