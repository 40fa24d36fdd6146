/*
 * Resolves a song to playable media on a coroutine launched in the given scope and then hands the
 * result to play. Starting a new load cancels any earlier one. Progress is published through
 * status (Loading with an optional queue position, Idle, or Failed) and through source, which
 * holds the resolved media's sourceId. resolveQueued keeps retrying with a fixed delay while the
 * service reports the song as queued. Any other CatalogException reaching load becomes Failed,
 * with its text from describe.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.PlayableMedia
import com.pelsatia.caroke.catalog.ServiceQueuedException
import com.pelsatia.caroke.catalog.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Fetches the stream for a song on a cancelable job and reports it, so the UI shows
 * "loading / queued" and can be cancelled.
 */
class MediaLoader(
    private val scope: CoroutineScope,
    private val resolve: suspend (Song) -> PlayableMedia,
    private val describe: (CatalogException) -> String = { it.message.orEmpty() },
    private val queueRetryMs: Long = 3_000,
    private val play: (Song, PlayableMedia) -> Unit,
) {
    private var job: Job? = null
    private val _status = MutableStateFlow<LoadStatus>(LoadStatus.Idle)
    val status: StateFlow<LoadStatus> = _status.asStateFlow()
    private val _source = MutableStateFlow<String?>(null)
    val source: StateFlow<String?> = _source.asStateFlow()

    /** Resolve [song], retrying while the service reports it as queued. Returns the job. */
    fun load(song: Song): Job {
        // Cancelling the earlier job first means only the latest load can call play. The cancelled
        // job's pending delay throws, which ends its retry loop.
        job?.cancel()
        // Loading is published before launch so observers see it immediately, even before the
        // coroutine runs.
        _status.value = LoadStatus.Loading(song.id)
        _source.value = null
        job = scope.launch {
            try {
                val media = resolveQueued(song)
                _status.value = LoadStatus.Idle
                _source.value = media.sourceId
                play(song, media)
            } catch (e: CatalogException) {
                _status.value = LoadStatus.Failed(song.id, describe(e))
            }
        }
        // Safe to assert because job was assigned on the line above.
        return job!!
    }

    private suspend fun resolveQueued(song: Song): PlayableMedia {
        while (true) {
            try {
                return resolve(song)
            } catch (e: ServiceQueuedException) {
                // The status carries e.ahead so the UI can show the position. There is no cap on
                // retries; with the default queueRetryMs each attempt waits 3000 ms.
                _status.value = LoadStatus.Loading(song.id, e.ahead)
                delay(queueRetryMs)
            }
        }
    }

    // Resets both flows to Idle and null even when no job is running, so it can be called at any
    // time.
    fun cancel() {
        job?.cancel()
        job = null
        _status.value = LoadStatus.Idle
        _source.value = null
    }
}
