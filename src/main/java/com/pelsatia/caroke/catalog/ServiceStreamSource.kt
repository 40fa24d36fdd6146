package com.pelsatia.caroke.catalog

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Resolves songs through the home service's GET /api/stream probe. A 503 may carry a queued
 *  state; other failures become access, unavailable or catalog errors. */
class ServiceStreamSource(private val route: MirrorRoute) : CatalogSource {
    override val id = ID

    override fun resolve(song: CatalogSong) = route.call { probe(it, song) }

    private fun probe(client: MirrorClient, song: CatalogSong): PlayableMedia {
        // URLEncoder applies form encoding, so a space in the number becomes "+".
        val url = "${client.server}/api/stream/${URLEncoder.encode(song.number, "UTF-8")}"
        // Range 0-0: a one-byte request is enough to probe availability.
        return client.http.stream(url, mapOf("Range" to "bytes=0-0", QUEUE_HEADER to "1")) { r ->
            if (r.status in 200..299) {
                // Prefer the served voice channel from the header when numeric; otherwise the song's own.
                val served = r.header(VOICE_CHANNEL_HEADER)?.trim()?.toIntOrNull()
                    ?: song.voiceChannel
                // Carries the client's extra headers only, not the probe's Range and queue
                // headers, so playback fetches the whole file.
                PlayableMedia(
                    url = url,
                    headers = client.http.extraHeaders,
                    originalVocal = originalVocalOf(served),
                    sourceId = id,
                )
            } else {
                val body = client.http.readError(r.body)
                // Checked before the access-denied parse so a queued 503 surfaces as
                // ServiceQueuedException.
                if (r.status == 503) queued(body)?.let { throw it }
                AccessDeniedException.parse(r.status, body)?.let { throw it }
                val why = reason(body)
                // 4xx means this song cannot be served; any other non-2xx status is a service
                // error.
                if (r.status in 400..499) {
                    throw SongUnavailableException(
                        why ?: "家裡的服務無法提供這首歌（HTTP ${r.status}）",
                    )
                }
                throw CatalogException(why ?: "家裡的服務錯誤（HTTP ${r.status}）")
            }
        }
    }

    // Both parse the service's JSON error body; any parse failure yields null.
    private fun queued(body: String): ServiceQueuedException? =
        runCatching {
            val obj = Json.parseToJsonElement(body) as JsonObject
            // A non-local return: exits queued() with null, so a non-queued 503 falls through to
            // the other checks.
            if ((obj["state"] as? JsonPrimitive)?.contentOrNull != "queued") return null
            ServiceQueuedException(
                ahead = (obj["ahead"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
                message = reason(body) ?: "排隊下載中",
            )
        }.getOrNull()

    private fun reason(body: String): String? =
        runCatching {
            val obj = Json.parseToJsonElement(body) as JsonObject
            // "reason" wins over "error"; a blank value yields null rather than a fallback.
            listOf("reason", "error").firstNotNullOfOrNull { k ->
                (obj[k] as? JsonPrimitive)?.contentOrNull
            }
        }.getOrNull()?.takeIf(String::isNotBlank)

    companion object {
        const val ID = "service"

        const val QUEUE_HEADER = "X-Caroke-Queue"
        const val VOICE_CHANNEL_HEADER = "X-Caroke-Voice-Channel"
    }
}
