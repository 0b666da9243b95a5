/*
 * Pairs an entry's creation and last update times as Long values.
 */
package com.fendator.capacitor.plugin.kvStore.db

data class TimestampedEntryMetadata(val createdAt: Long, val updatedAt: Long)
