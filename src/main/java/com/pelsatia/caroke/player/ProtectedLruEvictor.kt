package com.pelsatia.caroke.player

import androidx.media3.common.C
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import java.util.TreeSet

/**
 * Least-recently-touched eviction under [maxBytes] that skips every span whose key is in
 * [protectedKeys]. When only protected spans remain, eviction stops.
 */
internal class ProtectedLruEvictor(
    /** Size cap in bytes. */
    val maxBytes: Long,
) : CacheEvictor {

    /**
     * Equal timestamps fall back to the span's own order, otherwise the TreeSet would treat
     * distinct spans as duplicates and drop one.
     */
    private val spans = TreeSet<CacheSpan> { a, b ->
        if (a.lastTouchTimestamp < b.lastTouchTimestamp) -1
        else (if (a.lastTouchTimestamp > b.lastTouchTimestamp) 1 else a.compareTo(b))
    }
    private var currentSize = 0L

    /** Cache keys eviction must skip. */
    @Volatile var protectedKeys: Set<String> = emptySet()

    // A known length makes room for the whole file up front; an unknown length (-1) does not.
    override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
        if (length != C.LENGTH_UNSET.toLong()) evict(cache, length)
    }

    override fun onSpanAdded(cache: Cache, span: CacheSpan) {
        spans.add(span)
        currentSize += span.length
        evict(cache, 0)
    }

    override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
        spans.remove(span)
        currentSize -= span.length
    }

    /**
     * A touch changes lastTouchTimestamp, which the set is sorted by, so the old span must leave
     * before the new one enters.
     */
    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
        onSpanRemoved(cache, oldSpan)
        onSpanAdded(cache, newSpan)
    }

    override fun onCacheInitialized() = Unit
    override fun requiresCacheSpanTouches(): Boolean = true

    private fun evict(cache: Cache, requiredSpace: Long) {
        // Can end with currentSize still above maxBytes when every remaining span is protected.
        while (currentSize + requiredSpace > maxBytes) {
            val keep = protectedKeys
            val span = spans.firstOrNull { it.key !in keep } ?: return
            runCatching { cache.removeSpan(span) }
            // If the cache did not report the removal back, drop the span locally so the loop
            // moves on to the next candidate.
            if (span in spans) onSpanRemoved(cache, span)
        }
    }
}
