package com.pelsatia.caroke.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * The app-global on-disk media cache.
 *
 * Eviction is least-recently-touched under a size cap, done by [ProtectedLruEvictor] so that
 * keys passed to [protect] are never evicted.
 */
class MediaCache(context: Context, maxBytes: Long = limitFor(context.cacheDir)) {

    private val evictor = ProtectedLruEvictor(maxBytes)
    private val databaseProvider = StandaloneDatabaseProvider(context)

    /**
     * Runs before [cache] is created, so the old directories are gone before the new SimpleCache
     * opens the shared database provider.
     */
    init {
        // Removes the former "stream" cache directory; failures are ignored.
        runCatching { SimpleCache.delete(File(context.cacheDir, "stream"), databaseProvider) }
        // Removes media formerly stored under filesDir/songs.
        File(context.filesDir, "songs").deleteRecursively()
    }

    internal val cache: Cache = SimpleCache(File(context.cacheDir, DIR), evictor, databaseProvider)

    /** The on-disk size cap used for eviction. */
    val maxBytes: Long get() = evictor.maxBytes

    /** Sets the keys eviction must never touch. */
    fun protect(keys: Set<String>) { evictor.protectedKeys = keys }

    /** The bytes cached for [key] and, once known, the declared total. */
    fun progress(key: String): CacheProgress {
        // This is C.LENGTH_UNSET until a length is recorded, so a total of 0 in CacheProgress
        // means the length is unknown and bytes are counted with no end bound.
        val total = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        return if (total > 0) CacheProgress(cache.getCachedBytes(key, 0, total), total)
        else CacheProgress(cache.getCachedBytes(key, 0, C.LENGTH_UNSET.toLong()), 0)
    }

    /** True when [progress] reports the item as complete. */
    fun isComplete(key: String): Boolean = progress(key).complete

    /** What is stored right now (songs = keys with at least one cached span). */
    fun usage(): CacheUsage {
        // A key can carry metadata, e.g. from putExtra, without data, so only keys with spans
        // count as songs.
        val songs = cache.keys.count { cache.getCachedSpans(it).isNotEmpty() }
        return CacheUsage(songs, cache.cacheSpace)
    }

    /** Drops everything not protected. Returns the song count removed. */
    fun clear(): Int {
        // Read once so a concurrent protect() cannot change the set partway through the filter.
        val keep = evictor.protectedKeys
        val doomed = cache.keys.filter { it !in keep && cache.getCachedSpans(it).isNotEmpty() }
        // A failed removal is ignored but still counted in the result.
        for (key in doomed) runCatching { cache.removeResource(key) }
        return doomed.size
    }

    /** Stores a named metadata value for a cached item under a prefixed content-metadata key. */
    fun putExtra(key: String, name: String, value: String) {
        cache.applyContentMetadataMutations(
            key,
            ContentMetadataMutations().set(EXTRA_PREFIX + name, value),
        )
    }

    /** The named metadata value for a cache key, or null if never set. */
    fun extra(key: String, name: String): String? =
        cache.getContentMetadata(key).get(EXTRA_PREFIX + name, null as String?)

    /** Releases the underlying [SimpleCache]. */
    internal fun release() = cache.release()

    companion object {
        private const val DIR = "media"
        // Prefix for the app's own content-metadata keys.
        private const val EXTRA_PREFIX = "caroke-"

        /** Ceiling on the automatic size cap (3 GiB). */
        const val MAX_LIMIT_BYTES = 3L * 1024 * 1024 * 1024

        /**
         * The default cap: 1/5th of the free space plus what the cache already uses, between
         * 200 MB and [MAX_LIMIT_BYTES].
         */
        fun limitFor(cacheDir: File): Long {
            val usedBytes = File(cacheDir, DIR)
                .walkBottomUp().filter { it.isFile }.sumOf { it.length() }
            // Adding the cache's own usage stops the cap shrinking as the cache fills. Example: 8
            // GiB free + 2 GiB used gives 2 GiB; 500 MB free and nothing used gives 100 MB, raised
            // to 200 MiB.
            val cap = (cacheDir.usableSpace + usedBytes) / 5
            return cap.coerceIn(200L * 1024 * 1024, MAX_LIMIT_BYTES)
        }

        // Media3 allows only one SimpleCache per directory, so every caller must share this
        // instance.
        @Volatile private var instance: MediaCache? = null

        /** The process-wide cache instance, created on first use. */
        fun get(context: Context): MediaCache =
            instance ?: synchronized(this) {
                // The application context is kept because the instance lives as long as the
                // process.
                instance ?: MediaCache(context.applicationContext).also { instance = it }
            }
    }
}
