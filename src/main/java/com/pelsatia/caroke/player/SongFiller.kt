package com.pelsatia.caroke.player

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.min

/**
 * Fills [MediaCache] for the current song first and, when that is complete, the predicted next
 * song. Source bytes are copied into the media cache via [CacheWriter], so the player reads them
 * straight from cache.
 *
 * Runs one download at a time; reconnects with backoff inside its own worker and stops
 * retrying on permanent failures. A permanent failure is surfaced through [failure].
 */
@OptIn(UnstableApi::class)
class SongFiller(
    private val mediaCache: MediaCache,
    private val upstream: DataSource.Factory,
    private val onCurrentComplete: (cacheKey: String) -> Unit = {},
    private val retryDelaysMs: List<Long> = listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L),
) {
    data class Job(val key: String, val uri: Uri)

    // One daemon thread runs every fill in order, so at most one download runs at a time.
    // Callbacks posted from setCurrent queue behind it.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "SongFiller").apply { isDaemon = true }
    }
    private val lock = Any()
    private var current: Job? = null
    private var next: Job? = null
    private var running: Pair<Job, Future<*>>? = null

    @Volatile
    private var writer: CacheWriter? = null
    private val failures = ConcurrentHashMap<String, IOException>()

    fun setCurrent(job: Job?) = synchronized(lock) {
        current = job
        next = null
        if (job != null) failures.remove(job.key) // a (re-)set gets a fresh reconnect budget
        schedule()
        // A cache hit writes nothing and never calls back; notify so a player waiting on a song
        // that is already fully cached doesn't need a retry first. Posted so the subscriber's
        // handling can't re-enter this lock.
        if (job != null && mediaCache.isComplete(job.key)) {
            executor.execute { onCurrentComplete(job.key) }
        }
    }

    fun prefetch(job: Job?) {
        synchronized(lock) {
            // Passing the same job again leaves a running prefetch untouched.
            if (next == job) return
            next = job
            schedule()
        }
    }

    /** The permanent failure for [key], or null if it is fine / still retrying. */
    fun failure(key: String): IOException? = failures[key]

    /** Whether a download for [key] is running or [key] is the current song. */
    fun isActive(key: String): Boolean = synchronized(lock) {
        (running?.first?.key == key) || (current?.key == key)
    }

    private fun schedule() {
        val target = current?.takeIf { !mediaCache.isComplete(it.key) }
            ?: next?.takeIf { !mediaCache.isComplete(it.key) }
        val active = running
        // The right download is already in progress, so it is kept rather than cancelled and
        // resubmitted.
        if (active != null && active.first == target && !active.second.isDone) return
        active?.let {
            // The writer is cancelled as well as interrupted, because interrupting the thread
            // alone may not unblock a read in progress.
            writer?.cancel()
            it.second.cancel(true)
            running = null
        }
        // With nothing incomplete to fill, the thread stays idle until setCurrent or prefetch
        // changes the targets.
        if (target == null) return
        running = target to executor.submit { fill(target) }
    }

    private fun fill(job: Job) {
        var attempt = 0
        while (!Thread.currentThread().isInterrupted) {
            try {
                val dataSource = CacheDataSource(
                    /* cache = */ mediaCache.cache,
                    /* upstream = */ upstream.createDataSource(),
                    /* cacheReadDataSource = */ FileDataSource(),
                    /* cacheWriteDataSink = */ CacheDataSink(mediaCache.cache, FRAGMENT_BYTES),
                    /* flags = */ 0,
                    /* eventListener = */ null,
                )
                val dataSpec = DataSpec.Builder()
                    .setUri(job.uri)
                    .setKey(job.key)
                    .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                    .build()
                val cacheWriter = CacheWriter(dataSource, dataSpec, null, null)
                writer = cacheWriter
                cacheWriter.cache()
                break // cache() returned normally: completed or skipped because already cached
            } catch (_: InterruptedIOException) {
                return // cancelled via writer.cancel() / cancel(true)
            } catch (e: IOException) {
                // An IOException raised after cancellation counts as a stop, not as a reason to
                // retry.
                if (Thread.currentThread().isInterrupted) return
                if (permanent(e)) {
                    // Give up for good and publish it, so a player waiting on this song stops here.
                    failures[job.key] = e
                    return
                }
                // The delay steps through the list and then stays on its last entry, e.g. 1s, 2s,
                // 4s, 8s, 15s, 15s and so on. Transient errors are retried for as long as the job
                // stays scheduled.
                val delay = retryDelaysMs[min(attempt, retryDelaysMs.lastIndex)]
                attempt++
                try {
                    Thread.sleep(delay)
                } catch (_: InterruptedException) {
                    return
                }
            } finally {
                // This is cleared on every attempt, so cancel() only reaches the writer that is
                // currently working.
                writer = null
            }
        }
        // Leaving the loop through interruption means the song is not complete, so nothing
        // advances and no callback fires.
        if (!mediaCache.isComplete(job.key)) return
        // The callback is invoked after the lock is released, so the subscriber can call back into
        // this class.
        val wasCurrent = synchronized(lock) {
            // A setCurrent meanwhile may have scheduled another job; its entry stays.
            if (running?.first == job) running = null
            val isCurrent = current?.key == job.key
            schedule() // fills the next target (prefetch starts after the current is done)
            isCurrent
        }
        if (wasCurrent) onCurrentComplete(job.key)
    }

    private fun permanent(error: IOException): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            // The cause chain is walked because the HTTP error may be wrapped by the cache data
            // source.
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                val code = cause.responseCode
                // A 4xx response is final except 408 (timeout) and 429 (rate limit). 5xx responses
                // and non-HTTP errors are retried.
                return code in 400..499 && code !in setOf(408, 429)
            }
            cause = cause.cause
        }
        return false
    }

    fun release() {
        synchronized(lock) {
            current = null
            next = null
            writer?.cancel()
            running?.second?.cancel(true)
            running = null
        }
        // This runs outside the lock and interrupts the worker thread. A callback that is still
        // queued is dropped.
        executor.shutdownNow()
    }

    private companion object {
        /** Cache fragment size in bytes (1 MB). */
        const val FRAGMENT_BYTES = 1_048_576L
    }
}
