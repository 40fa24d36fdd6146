package com.pelsatia.caroke.zh

/** Serializes cache get/set. */
internal expect class CacheLock() {
    /**
     * Runs block under the lock and returns its result. Each instance locks independently.
     */
    fun <T> withLock(block: () -> T): T
}
