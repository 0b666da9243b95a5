package cachekey

import coil.key.Keyer

/**
 * A Coil [Keyer] for any data: gives the memory cache key of the data, or null to skip caching.
 */
typealias KeyFactory = Keyer<Any>
