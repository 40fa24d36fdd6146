/*
 * Tracks one song's cache progress; a zero or negative total yields 0 percent and is never
 * complete.
 */
package com.pelsatia.caroke.player

/** 單首快取進度。 */
data class CacheProgress(val cachedBytes: Long, val totalBytes: Long) {
    val percent: Int
        get() = if (totalBytes > 0) (cachedBytes * 100 / totalBytes).toInt().coerceIn(0, 100) else 0
    val complete: Boolean
        get() = totalBytes > 0 && cachedBytes >= totalBytes
}
