/*
 * Builds form-encoded requests to a remote song catalogue service and turns its JSON replies into
 * songs, singers, packages and playback addresses. Each public query builds a parameters object.
 * `form` URL-encodes it together with a version and a command, `send` posts it through the HTTP
 * client, and `parseResult` rejects malformed or negative results. Song queries share `songPage`
 * and singer or package queries share `packagePage` for mapping rows into data classes. Playback
 * lookups go to a separate URL and carry a user ID drawn randomly once per instance.
 */
package com.pelsatia.caroke.catalog

import java.net.URLEncoder
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class IgebaApi(
    private val http: HttpClient = HttpClient(),
    private val cloudUrl: String = CLOUD_URL,
    private val addressUrl: String = ADDRESS_URL,
) {
    // 查詢播放網址時使用的隨機 6 位數使用者 ID
    private val userId: Long = Random.nextLong(100_000, 1_000_000)

    /** 曲庫歌曲清單，依歌名排序。 */
    fun songs(page: Int, pageSize: Int): Page {
        // Sends an empty filter and a single order entry keyed on SongName. Apart from that order
        // key, this request is the same as the one in hotSongNumbers.
        val parameters = buildJsonObject {
            put("UserId", 0)
            putJsonObject("Filter") {}
            putJsonObject("Page") {
                put("PageNo", page)
                put("PageSize", pageSize)
            }
            putJsonArray("Order") {
                addJsonObject { put("SongName", 0) }
            }
        }
        return songPage(post(cloudUrl, "6", "GET_SONGS", parameters))
    }

    /** 熱門歌曲的編號清單。 */
    fun hotSongNumbers(page: Int, pageSize: Int): Paged<String> {
        val parameters = buildJsonObject {
            put("UserId", 0)
            putJsonObject("Filter") {}
            putJsonObject("Page") {
                put("PageNo", page)
                put("PageSize", pageSize)
            }
            putJsonArray("Order") {
                addJsonObject { put("Hot", 1) }
            }
        }
        val result = songPage(post(cloudUrl, "6", "GET_SONGS", parameters))
        // Keeps only the song numbers, so rows that songPage dropped for invalid numbers are
        // missing here too. The server's page count passes through unchanged.
        return Paged(result.songs.map { it.number }, result.pageCount)
    }

    /** 指定套裝（[type] 與編號 [number]）的歌曲清單。 */
    fun packageSongs(type: Int, number: String, page: Int, pageSize: Int): Page {
        // Unlike the other song queries, this one sends no Order array. The filter narrows the
        // list to one package, identified by type and number.
        val parameters = buildJsonObject {
            put("UserId", 0)
            putJsonObject("Filter") {
                putJsonObject("Package") {
                    put("Type", type)
                    put("Id", number)
                }
            }
            putJsonObject("Page") {
                put("PageNo", page)
                put("PageSize", pageSize)
            }
        }
        return songPage(post(cloudUrl, "6", "GET_SONGS", parameters))
    }

    /** 歌手清單。 */
    fun singers(page: Int, pageSize: Int): Paged<Singer> {
        val (rows, pageCount) = packagePage(SINGER_TYPE, page, pageSize)
        // Rows whose SingerId is blank after trimming are skipped. A page can therefore hold fewer
        // than pageSize singers even though pageCount still counts server pages.
        val singers = rows.mapNotNull { row ->
            val number = row.string("SingerId").trim().ifEmpty { null }
                ?: return@mapNotNull null
            // SmallPicture is used only when MidPicture is blank after trimming. If both are
            // blank, picture is an empty string.
            val picture = row.string("MidPicture").trim()
                .ifEmpty { row.string("SmallPicture").trim() }
            Singer(
                number,
                row.string("SingerName").trim(),
                row.string("OtherName").trim(),
                row.string("Mark").trim(),
                picture,
            )
        }
        return Paged(singers, pageCount)
    }

    /** 主題歌單或排行榜。type：3=主題歌單，4=排行榜。 */
    fun packages(type: Int, page: Int, pageSize: Int): Paged<Package> {
        // Only the playlist and ranking types are accepted. Type 1 rows go through singers(),
        // which reads different field names.
        if (type != PLAYLIST_TYPE && type != RANKING_TYPE) {
            throw IllegalArgumentException("只支援主題歌單（3）與排行榜（4）")
        }
        val (rows, pageCount) = packagePage(type, page, pageSize)
        // The row fields depend on the type. For example, type 4 reads RankId and RankTitle, while
        // type 3 reads PlayId and PlayTitle.
        val numberField = if (type == PLAYLIST_TYPE) "PlayId" else "RankId"
        val nameField = if (type == PLAYLIST_TYPE) "PlayTitle" else "RankTitle"
        val packages = rows.mapNotNull { row ->
            val number = row.string(numberField).trim().ifEmpty { null }
                ?: return@mapNotNull null
            Package(
                type,
                number,
                row.string(nameField).trim(),
                row.string("Description").trim(),
                row.string("Tag").trim(),
            )
        }
        return Paged(packages, pageCount)
    }

    /**
     * Shared by singers() and packages(). Here Filter is sent as an empty string, not as an object
     * as in the song queries.
     */
    private fun packagePage(type: Int, page: Int, pageSize: Int): Pair<List<JsonObject>, Int> {
        val parameters = buildJsonObject {
            put("PackageType", type)
            put("Filter", "")
            putJsonObject("Page") {
                put("PageNo", page)
                put("PageSize", pageSize)
            }
        }
        val result = post(cloudUrl, "6", "GET_PACGS", parameters)
        val rows = result["List"] as? JsonArray
            ?: throw CatalogException("歌單回應缺少 List")
        // A missing Page object, or a PageCount that is not an integer, defaults to 1 page.
        val pageCount = (result["Page"] as? JsonObject)?.int("PageCount") ?: 1
        // Entries of List that are not JSON objects are dropped without error.
        return rows.filterIsInstance<JsonObject>() to pageCount
    }

    private fun songPage(result: JsonObject): Page {
        val rows = result["List"] as? JsonArray
            ?: throw CatalogException("曲目回應缺少 List")
        val page = result["Page"] as? JsonObject
        val rawSongs = rows.filterIsInstance<JsonObject>()
        val songs = rawSongs.mapNotNull(::song)
        // Publish dates are collected from the same rows using the same number check as song(),
        // keyed by song number. Rows with a blank date are left out. If numbers repeat, toMap
        // keeps the last date.
        val publishDates = rawSongs.mapNotNull { row ->
            val number = row.string("SongNumber")
            if (!SONG_NUMBER.matches(number)) {
                return@mapNotNull null
            }
            row.string("Publishdate").trim().takeIf { it.isNotEmpty() }?.let { number to it }
        }.toMap()
        return Page(
            songs,
            page?.int("PageCount") ?: 1,
            page?.int("RecordCount") ?: rows.size,
            publishDates,
        )
    }

    /** 查詢單首的播放網址與授權狀態。授權不足會丟 SongUnavailableException。 */
    fun address(songNumber: String): Address {
        val request = addressRequest(songNumber)
        return parseAddress(send(request.url, request.body))
    }

    /** 建立查詢播放網址的表單請求（純資料、可顯示）。 */
    fun addressRequest(songNumber: String): FormRequest {
        // The whole number must be 1 to 16 digits. For example, "00123" passes, but "A12" throws
        // CatalogException before any request is built.
        if (!SONG_NUMBER.matches(songNumber)) {
            throw CatalogException("歌曲編號無效：$songNumber")
        }
        val parameters = buildJsonObject {
            // userId stays fixed for the life of this instance, so every lookup from one instance
            // sends the same ID.
            put("UserId", userId)
            put("SongNumber", songNumber)
        }
        // Only builds the request and does not send it. address() posts exactly this URL and body.
        return FormRequest(addressUrl, form("10.0", "GET_SONGADDR", parameters))
    }

    private fun post(url: String, version: String, command: String, params: JsonObject): JsonObject =
        send(url, form(version, command, params))

    /**
     * Keys are written as they are, and each value is URL-encoded as UTF-8. PARAMS carries the
     * compact JSON text, so a body looks like VER=6&CMD=GET_SONGS&PARAMS=%7B%22UserId%22%3A0...
     */
    private fun form(version: String, command: String, params: JsonObject): String =
        listOf(
            "VER" to version,
            "CMD" to command,
            "PARAMS" to params.toString(),
        ).joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }

    /**
     * The body is encoded as UTF-8 bytes, matching the charset declared in FORM_TYPE.
     */
    private fun send(url: String, form: String): JsonObject =
        parseResult(http.post(url, FORM_TYPE, form.toByteArray(Charsets.UTF_8)))

    /**
     * Returns null for rows with an invalid number. A missing or non-integer VoiceChannel or
     * Duration becomes 0.
     */
    private fun song(row: JsonObject): CatalogSong? {
        val number = row.string("SongNumber")
        if (!SONG_NUMBER.matches(number)) {
            return null // 編號不是純數字的資料列略過
        }
        return CatalogSong(
            number,
            row.string("SongName").trim(),
            row.string("SingerName").trim(),
            row.string("LanguageName").trim(),
            row.string("FileName").trim(),
            row.int("VoiceChannel") ?: 0,
            row.int("Duration") ?: 0,
        )
    }

    data class FormRequest(val url: String, val body: String)

    /**
     * publishDates defaults to empty and holds only songs whose rows carried a non-blank date.
     */
    data class Page(
        val songs: List<CatalogSong>,
        val pageCount: Int,
        val recordCount: Int,
        val publishDates: Map<String, String> = emptyMap(),
    )

    data class Singer(
        val number: String,
        val name: String,
        val otherName: String,
        val mark: String,
        val picture: String,
    )

    data class Package(
        val type: Int,
        val number: String,
        val name: String,
        val description: String,
        val tags: String,
    )

    /**
     * pageCount is the server's page total, not the size of items.
     */
    data class Paged<T>(val items: List<T>, val pageCount: Int)

    data class Address(
        val url: String,
        val voiceChannel: Int,
        val rightsCode: Int,
        val fileName: String = "",
    )

    companion object {
        const val CLOUD_URL = "http://app.ige8.net/cloud.php"
        const val ADDRESS_URL = "http://app.ige8.net/telnet.php"

        const val FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8"
        private const val SINGER_TYPE = 1
        private const val PLAYLIST_TYPE = 3
        private const val RANKING_TYPE = 4
        /**
         * matches() checks the entire string, so "12 " with a trailing space fails.
         */
        private val SONG_NUMBER = Regex("\\d{1,16}")

        fun parseResult(text: String): JsonObject {
            // Any parse failure, or a top-level value that is not an object, becomes a
            // CatalogException that keeps the original error as its cause.
            val root = runCatching { Json.parseToJsonElement(text).jsonObject }
                .getOrElse { throw CatalogException("igeba 回應格式錯誤", it) }
            val result = root.int("Result")
            // Only a negative Result is treated as an error, and a missing or non-integer Result
            // passes. A string value is trimmed first, so "Result":" -2" throws.
            if (result != null && result < 0) {
                // A blank Description is replaced by a default message.
                val reason = root.string("Description").ifBlank { "igeba 拒絕請求" }
                throw CatalogException(reason)
            }
            return root
        }

        fun parseAddress(result: JsonObject): Address {
            // Both a missing Rights object and a non-object Rights value raise CatalogException.
            val rights = result["Rights"] as? JsonObject
                ?: throw CatalogException("igeba 未回傳播放權限")
            val code = rights.int("Code")
            // Only codes 0 and 1 allow playback. A missing code or any other value, such as 2,
            // raises SongUnavailableException with the server's Reason. Rights are checked before
            // the URL, so a refused song reports unavailability even when FileUrl is absent.
            if (code == null || (code != 0 && code != 1)) {
                val reason = rights.string("Reason").ifBlank { "igeba 不提供這首歌的播放權限" }
                throw SongUnavailableException(reason)
            }
            val url = result.string("FileUrl")
            // An empty or relative FileUrl fails this check and raises CatalogException.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                throw CatalogException("igeba 未回傳播放網址")
            }
            return Address(
                url = url,
                voiceChannel = result.int("VoiceChannel") ?: 0,
                rightsCode = code,
                fileName = result.string("FileName").trim(),
            )
        }
    }
}

/** The primitive value under [key] as a trimmed integer, or null when it is not one. */
private fun JsonObject.int(key: String): Int? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
