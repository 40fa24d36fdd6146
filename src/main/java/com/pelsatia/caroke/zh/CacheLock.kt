package com.pelsatia.caroke.zh

/**
 * Serializes cache get/set.
 * jvm：以物件本身的監視器鎖序列化。
 */
internal class CacheLock {
    /**
     * Runs block under the lock and returns its result. Each instance locks independently.
     * Synchronizes on this instance, so the two converter caches never block each other.
     */
    fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}
