/*
 * One stored key-value row of kv_entry, with an optional absolute expiry time checked against
 * TimeProvider's clock.
 */
package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import util.TimeProvider

@Entity(tableName = "kv_entry")
data class KVEntry(
  @PrimaryKey val key: String,
  val value: String,
  val encrypted: Boolean,
  val expiresAt: Long?,
  val createdAt: Long,
  val updatedAt: Long
) {
  fun isExpired(): Boolean {
    // A null expiresAt means the entry never expires.
    val expirationTime = expiresAt ?: return false
    val now = TimeProvider.now()

    // The boundary counts as expired. For example, with expiresAt 1000 and now 1000, this returns
    // true.
    return expirationTime <= now
  }
}
