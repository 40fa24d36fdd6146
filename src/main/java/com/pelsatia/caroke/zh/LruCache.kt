package com.pelsatia.caroke.zh

import java.util.LinkedHashMap

/** Bounded LRU cache; more recently used entries are retained. Recency is kept by re-inserting on access. */
internal class LruCache(
    private val capacity: Int,
) {
    private val map = LinkedHashMap<String, String>()
    private val lock = CacheLock()

    operator fun get(key: String): String? =
        lock.withLock {
            // Move to most-recent position.
            map.remove(key)?.also { map[key] = it }
        }

    operator fun set(
        key: String,
        value: String,
    ) = lock.withLock {
        // Removes first so an existing key moves to the end. A plain put would keep its old
        // insertion position.
        map.remove(key)
        map[key] = value
        // Each set adds at most one key, so evicting one entry restores the bound.
        if (map.size > capacity) {
            // Remove the least-recently-used (first inserted/accessed).
            map.remove(map.keys.iterator().next())
        }
    }
}
