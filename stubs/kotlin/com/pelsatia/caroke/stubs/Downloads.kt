// Stand-in for the app's home service (stubs/, not part of the app): the download jobs behind the
// queued 503 of /api/stream, /api/mirror and /api/health. A song whose songs.tsv `download` column is N
// seconds is not on hand until a request queues it; it then waits a third of N, downloads for the rest
// (progress computed from its media file's size), and is on hand from then on.
package com.pelsatia.caroke.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Downloads(private val clock: () -> Long = System::currentTimeMillis) {
    private class Job(val song: StubSong, val invite: String, val startedAt: Long, val totalBytes: Long)

    private val jobs = LinkedHashMap<String, Job>()
    private val fetched = HashSet<String>()

    @Synchronized
    fun onHand(song: StubSong): Boolean {
        if (song.download == 0 || song.number in fetched) return true
        val job = jobs[song.number] ?: return false
        if (clock() - job.startedAt < job.song.download!! * 1000L) return false
        jobs.remove(song.number)
        fetched += song.number
        return true
    }

    /** Queues [song] for [invite] unless it is on hand or has no source; more than maxConcurrent jobs throw. */
    @Synchronized
    fun request(song: StubSong, invite: StubInvite, totalBytes: Long) {
        if (song.download == null || onHand(song) || song.number in jobs) return
        val limit = invite.maxConcurrent
        if (limit != null && running().count { it.invite == invite.code } >= limit) {
            throw Denied(403, "concurrent_limit", "同時下載已達 $limit 首")
        }
        jobs[song.number] = Job(song, invite.code, clock(), totalBytes)
    }

    /** The Status object of MirrorClient for [song]. */
    @Synchronized
    fun status(song: StubSong): JsonObject = buildJsonObject {
        put("songNumber", song.number)
        val job = jobs[song.number]
        when {
            song.download == null -> {
                put("state", "unavailable")
                put("reason", "家裡的服務找不到這首歌的來源")
            }
            onHand(song) -> {
                put("state", "ready")
                put("progress", 100)
            }
            job == null -> put("state", "absent")
            else -> {
                val elapsed = clock() - job.startedAt
                val total = job.song.download!! * 1000L
                val wait = total / 3
                if (elapsed < wait) {
                    put("state", "queued")
                    put("reason", "排隊下載中")
                } else {
                    val done = job.totalBytes * (elapsed - wait) / (total - wait)
                    put("state", "downloading")
                    put("bytesDownloaded", done)
                    put("totalBytes", job.totalBytes)
                    put("speedBytesPerSec", job.totalBytes * 1000 / (total - wait))
                }
            }
        }
    }

    /** Jobs queued before [song]'s that are still running. */
    @Synchronized
    fun ahead(song: StubSong): Int = running().takeWhile { it.song.number != song.number }.size

    /** The Status of every job still running, oldest first. */
    @Synchronized
    fun active(): List<JsonObject> = running().map { status(it.song) }

    /** Finished jobs leave [jobs] for [fetched] on the way. */
    private fun running(): List<Job> = jobs.values.toList().filter { !onHand(it.song) }
}
