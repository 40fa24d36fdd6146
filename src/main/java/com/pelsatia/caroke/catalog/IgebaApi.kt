package com.pelsatia.caroke.catalog

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Client for iGeba's JSON API. Every request carries the `Referer` from [IgebaConfig] and goes
 * through [sendPost], which defaults to a plain [HttpClient].
 */
class IgebaApi(
    private val sendPost: (url: String, contentType: String, body: ByteArray, extraHeaders: Map<String, String>) -> String =
        { url, contentType, body, headers ->
            HttpClient(headers).post(url, contentType, body)
        },
) {

    /** One page of a search — [total] is null when the endpoint omits the count. */
    data class Page(val total: Int?, val songs: List<CatalogSong>)

    /** The summary fields of one song from `GetSongs`. */
    data class Song(
        val id: Int,
        val name: String,
        val artist: String,
        val number: String,
        val language: String,
    )

    data class Address(val url: String, val voiceChannel: Int?)
    data class SingCount(val today: Int, val month: Int)

    /** `GetCategory`: the category list. */
    fun category(): List<JsonObject> = post("/GetCategory", "{}").jsonArray.objects()

    /**
     * `GetSongs` returns at most [PAGE_SIZE] rows per call and has no paging parameter, so a
     * category's full list is walked by re-querying with every `number` already collected excluded.
     * [enough] is checked before each call; the walk ends on a batch shorter than [PAGE_SIZE].
     */
    fun categoryAll(
        categoryId: String,
        slice: Int,
        onBatch: (songs: List<CatalogSong>, totalFound: Int) -> Unit,
        enough: () -> Boolean = { false },
    ) {
        val collected = mutableListOf<CatalogSong>()
        val excluded = mutableListOf<String>()
        while (true) {
            // This runs before the first call as well, so the walk may make no request at all.
            if (enough()) return
            val body = buildJsonObject {
                put("categorys", categoryId)
                // The exclusion list grows with every batch; after three full batches the fourth
                // request carries 150 numbers.
                put("filterNumber", JsonArray(excluded.map(::JsonPrimitive)))
                put("songLibrary", CatalogSong.catalogSlice(slice))
            }.toString()
            // Rows with a blank number or name are dropped, so 50 rows with one bad row give a
            // batch of 49 and end the walk.
            val batch = post("/GetSongs", body).jsonArray.objects().mapNotNull(::toSong)
            // `number` identifies a song; excluding the collected ones moves the walk on.
            excluded += batch.map(CatalogSong::number)
            collected += batch
            // The second argument is the running total, e.g. 50, 100, 123 over three batches.
            onBatch(batch, collected.size)
            // A batch of exactly PAGE_SIZE forces one more call; when the category holds a
            // multiple of 50, that call returns empty and onBatch still sees the empty batch.
            if (batch.size < PAGE_SIZE) return
        }
    }

    /**
     * `GetArtistInitial`, then one `GetArtists` call per letter. [excluded] filters artists out of
     * each letter's result; [enough] is checked before each letter.
     */
    fun artists(
        slice: Int,
        onLetter: (letter: String, artists: List<Artist>, done: Int, total: Int) -> Unit,
        excluded: (Artist) -> Boolean = { false },
        enough: () -> Boolean = { false },
    ) {
        val letters = post("/GetArtistInitial", "{}").jsonArray
            .objects().mapNotNull { it.string("ArtistInitial").takeIf(String::isNotEmpty) }
        letters.forEachIndexed { index, letter ->
            if (enough()) return
            val body = buildJsonObject {
                put("artistInitial", letter)
                put("songLibrary", CatalogSong.catalogSlice(slice))
            }.toString()
            val artists = post("/GetArtists", body).jsonArray
                .objects().mapNotNull(::toArtist).filterNot(excluded)
            onLetter(letter, artists, index + 1, letters.size)
        }
    }

    /** Songs this account has sung under an artist. */
    fun hasSung(songArtistId: String): List<CatalogSong> {
        val body = buildJsonObject { put("singSongsArtists", songArtistId) }.toString()
        return post("/GetArtistSing", body).jsonArray.objects().mapNotNull(::toSong)
    }

    fun songs(
        searchText: String,
        orderBy: String,
        orderType: String,
        pageIndex: Int,
        slice: Int,
    ): Page {
        val body = buildJsonObject {
            put("search_text", searchText)
            put("order_by", orderBy)
            put("order_type", orderType)
            put("pageIndex", pageIndex)
            put("songLibrary", CatalogSong.catalogSlice(slice))
        }.toString()
        // This endpoint replies with an object, unlike the array replies above; any other shape
        // makes the JSON accessor throw rather than a CatalogException.
        val root = post("/GetSongs", body).jsonObject
        return Page(
            total = root.int("Numbers"),
            songs = root.arrayValues("MVlist").mapNotNull(::toSong),
        )
    }

    /** Today's address (`MV_M3U8`) for a catalog number, plus the song's voice channel. */
    fun address(number: String): Address {
        val body = buildJsonObject { put("number", number) }.toString()
        val root = post("/GetTodayMv_Songs", body).jsonObject
        return Address(
            url = root.string("MV_M3U8"),
            voiceChannel = root.int("VoiceChannel"),
        )
    }

    fun singCount(): SingCount {
        val root = post("/GetTheNumberOfSingSongsUser", "{}").jsonObject
        // Missing or non-numeric counts read as 0.
        return SingCount(today = root.int("today") ?: 0, month = root.int("month") ?: 0)
    }

    fun vip(): VipStatus {
        val root = post("/GetVIP", "{}").jsonObject
        return VipStatus(
            endAt = root.string("EndAt"),
            status = root.int("Status"),
            ended = root["IsTheEnd"]?.jsonPrimitive?.contentOrNull == "true",
        )
    }

    /** Adds [numbers] to the cart (`AddSongsToCart`) and returns the raw acknowledgement. */
    fun order(numbers: List<String>, slice: Int): String {
        val body = buildJsonObject {
            put("filterNumber", JsonArray(numbers.map(::JsonPrimitive)))
            put("will", 1)
            put("songLibrary", CatalogSong.catalogSlice(slice))
        }.toString()
        return post("/AddSongsToCart", body)
    }

    private fun post(path: String, body: String): JsonElement {
        // The body goes out as UTF-8 with the fixed Referer.
        val raw = sendPost(IgebaConfig.API_HOST + path, "application/json", body.toByteArray(), mapOf("Referer" to IgebaConfig.REFERER))
        return runCatching { raw.mytJson() }
            .getOrElse { throw CatalogException("回應不是 JSON（${path}）", it) }
    }

    companion object {
        /** The per-call row cap of `GetSongs` — a batch short of this is the last one. */
        const val PAGE_SIZE = 50

        private fun toArtist(obj: JsonObject): Artist? {
            // The return inside ifBlank leaves toArtist with null, dropping artists with no name
            // or initial.
            val name = obj.string("ArtistName").ifBlank { return null }
            val initial = obj.string("ArtistInitial").ifBlank { return null }
            return Artist(
                id = obj.int("ArtistID") ?: 0,
                songArtistId = obj.string("SingSongsArtist"),
                name = name,
                initial = initial,
                songCount = obj.int("SongCounts") ?: 0,
            )
        }

        private fun toSong(obj: JsonObject): CatalogSong? {
            val number = obj.string("number").ifBlank { return null }
            val name = obj.string("name").ifBlank { return null }
            return CatalogSong(
                source = SourceId.IGEBA,
                // `number` is the song's stable identity.
                id = number,
                number = number,
                title = name,
                artist = obj.string("artist"),
                language = obj.string("language"),
                cClass = obj.string("class").ifBlank { null },
            )
        }
    }
}

/** The primitive value under [key] as text, or "" when missing or not a primitive. */
private fun JsonObject.string(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
