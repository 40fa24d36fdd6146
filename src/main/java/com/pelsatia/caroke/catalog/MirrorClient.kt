/*
 * Wraps a mirror download service's HTTP API behind one client bound to a normalized base URL.
 * Most calls follow one path: build a URL under server, send it through http, parse the reply with
 * parse, and map fields into small data classes. Missing or wrongly typed fields fall back to
 * null, zero, false or empty, while a reply that is not a JSON object becomes a CatalogException.
 * Some endpoints turn a 404 into a null result. Health and ping use a separate short-timeout
 * client that carries the same extra headers.
 */
package com.pelsatia.caroke.catalog

import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 鏡射下載服務 HTTP API 的客戶端。
 */
class MirrorClient(
    server: String,
    val http: HttpClient = HttpClient(),
) {
    /** 正規化後的伺服器網址（已去除尾端斜線；http/https、不含帳密／查詢）。 */
    val server: String = normalizeServer(server)

    /** 取得自己的身分與今日用量。 */
    fun me(): Me {
        // Absent or non-primitive fields fall back: allowFetch and china become false, todayCount
        // becomes 0, and the quotas become null. A blank expiresAt also becomes null.
        val obj = parse(http.get("$server/api/me"))
        return Me(
            name = obj.textOrEmpty("name"),
            role = obj.textOrEmpty("role"),
            allowFetch = (obj["allowFetch"] as? JsonPrimitive)?.booleanOrNull ?: false,
            maxConcurrent = (obj["maxConcurrent"] as? JsonPrimitive)?.intOrNull,
            dailyLimit = (obj["dailyLimit"] as? JsonPrimitive)?.intOrNull,
            todayCount = (obj["todayCount"] as? JsonPrimitive)?.intOrNull ?: 0,
            expiresAt = obj.textOf("expiresAt")?.ifBlank { null },
            china = (obj["china"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
    }

    /**
     * 向服務索取上游請求藍圖（網址、內容類型與內文）；只接受 POST 與 http(s) 網址。
     */
    fun direct(songNumber: String): DirectRequest {
        // URL-encoding keeps characters such as '/' or '?' in the song number inside a single path
        // segment. The POST carries an empty body.
        val obj = parse(
            http.post(
                "$server/api/direct/${URLEncoder.encode(songNumber, "UTF-8")}",
                "application/json; charset=utf-8",
                ByteArray(0),
            ),
        )
        val url = obj.textOrEmpty("url")
        // A missing or empty method counts as POST, so only an explicit other method fails the
        // check below.
        val method = obj.textOrEmpty("method").ifEmpty { "POST" }
        val ok = method == "POST" && (url.startsWith("http://") || url.startsWith("https://"))
        if (!ok) throw CatalogException("服務回傳的上游請求格式不符")
        return DirectRequest(
            url = url,
            contentType = obj.textOrEmpty("contentType")
                .ifEmpty { "application/x-www-form-urlencoded; charset=UTF-8" },
            body = obj.textOrEmpty("body"),
        )
    }

    /** 取得歌庫清單；伺服器可回 unchanged 表示無變動（numbers 為 null），404 回 null。 */
    fun library(since: String? = null): Library? {
        // A null or empty since sends no query. Otherwise the value is form-encoded, so "v 2"
        // becomes "?since=v+2".
        val q = since?.takeIf { it.isNotEmpty() }?.let { "?since=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        val obj = try {
            parse(http.get("$server/api/library$q"))
        } catch (e: HttpStatusException) {
            // Only 404 means "no library" and returns null. Every other status propagates.
            if (e.status == 404) return null
            throw e
        }
        val version = obj.textOrEmpty("version")
        // Entries that are JSON null or not primitives are dropped. Numeric entries are kept as
        // their text.
        val numbers = (obj["numbers"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        // Two shapes are accepted: a numbers array (unchanged is then ignored), or no array with
        // unchanged true. So numbers is null only in the unchanged case.
        if (numbers == null && (obj["unchanged"] as? JsonPrimitive)?.booleanOrNull != true) {
            throw CatalogException("歌庫清單格式不符")
        }
        return Library(version = version, numbers = numbers)
    }

    /** 送出播放心跳。 */
    fun heartbeat(beat: Heartbeat) {
        // The response body is ignored. Failures surface only as exceptions from http.post.
        val body = buildJsonObject {
            put("songNumber", beat.songNumber)
            put("positionMs", beat.positionMs)
            put("durationMs", beat.durationMs)
            put("playing", beat.playing)
        }.toString().toByteArray(Charsets.UTF_8)
        http.post("$server/api/heartbeat", "application/json; charset=utf-8", body)
    }

    /**
     * 送出裝置狀況回報；回傳伺服器給的回報代號（無則空字串）。
     */
    fun deviceReport(infoJson: String, note: String, screenshotBase64: String?): String {
        // infoJson must be a JSON object. Otherwise this throws IllegalArgumentException before
        // any network call is made.
        val info = runCatching { Json.parseToJsonElement(infoJson).jsonObject }
            .getOrElse { throw IllegalArgumentException("裝置資訊格式錯誤", it) }
        val body = buildJsonObject {
            put("info", info)
            put("note", note)
            // When there is no screenshot, the key is left out entirely rather than sent as JSON
            // null.
            if (screenshotBase64 != null) put("screenshot", screenshotBase64)
        }.toString().toByteArray(Charsets.UTF_8)
        val obj = parse(http.post("$server/api/device-report", "application/json; charset=utf-8", body))
        // A reply without an id yields "".
        return obj.textOrEmpty("id")
    }

    /** 代送點歌。 */
    fun request(songNumber: String): Status =
        status(
            parse(
                http.post(
                    "$server/api/mirror",
                    "application/json; charset=utf-8",
                    buildJsonObject { put("songNumber", songNumber) }
                        .toString().toByteArray(Charsets.UTF_8),
                ),
            ),
        )

    /** 換軌 metadata；尚無紀錄回 null。 */
    fun audioProfile(songNumber: String): AudioProfile? {
        // Uses the same convention as library: 404 returns null, and other statuses are rethrown.
        val obj = try {
            parse(http.get("$server/api/audio/${URLEncoder.encode(songNumber, "UTF-8")}"))
        } catch (e: HttpStatusException) {
            if (e.status == 404) return null
            throw e
        }
        // vocalTrack stays null when absent, while the gain defaults to 0.0.
        return AudioProfile(
            vocalTrack = (obj["vocalTrack"] as? JsonPrimitive)?.intOrNull,
            accompanimentGainDb = (obj["accompanimentGainDb"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
        )
    }

    /** 查詢指定歌曲的鏡射狀態。 */
    fun status(songNumber: String): Status =
        status(parse(http.get("$server/api/mirror/${URLEncoder.encode(songNumber, "UTF-8")}")))

    /**
     * 健康端點；503 且帶內文時照常解析內文 JSON，不視為錯誤。
     */
    fun health(timeoutMs: Int = 5000): Health {
        // A new HttpClient is built with the shared extra headers and timeoutMs for both timeout
        // arguments, so this probe does not use the timeouts of http.
        val body = try {
            HttpClient(http.extraHeaders, timeoutMs, timeoutMs).get("$server/api/health")
        } catch (e: HttpStatusException) {
            // A 503 with a non-blank body is parsed like a normal reply. A 503 with a blank body,
            // or any other status, is rethrown.
            if (e.status == 503 && e.body.isNotBlank()) e.body else throw e
        }
        val obj = parse(body)
        return Health(
            songsWritable = (obj["songsWritable"] as? JsonPrimitive)?.booleanOrNull ?: false,
            queued = (obj["queued"] as? JsonPrimitive)?.intOrNull ?: 0,
            downloading = (obj["downloading"] as? JsonPrimitive)?.intOrNull ?: 0,
            jobs = (obj["jobs"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let { job -> status(job) } }.orEmpty(),
        )
    }

    /** 探測伺服器連線：任何 HTTP 回應（含 503 未就緒）即視同可達。 */
    fun ping(timeoutMs: Int): Boolean = try {
        // Only HttpStatusException and CatalogException are caught, so any other exception still
        // propagates to the caller.
        HttpClient(http.extraHeaders, timeoutMs, timeoutMs).get("$server/api/health")
        true
    } catch (e: HttpStatusException) {
        true // 服務有回應
    } catch (e: CatalogException) {
        false // 視同不可達
    }

    /** [health] 回應摘要。 */
    data class Health(
        val songsWritable: Boolean,
        val queued: Int,
        val downloading: Int,
        val jobs: List<Status> = emptyList(),
    )

    /** /api/me 回應：身分與本人配額。 */
    data class Me(
        val name: String,
        val role: String,
        val allowFetch: Boolean,
        val maxConcurrent: Int?,
        val dailyLimit: Int?,
        val todayCount: Int,
        val expiresAt: String?,
        val china: Boolean = false,
    ) {
        /**
         * Exact, case-sensitive comparison with ROLE_OWNER.
         */
        val isOwner get() = role == ROLE_OWNER
    }

    /** [direct] 回傳的上游請求藍圖。 */
    data class DirectRequest(val url: String, val contentType: String, val body: String)

    /**
     * Progress of one mirror job. Every field except state may be missing from the server reply.
     */
    data class Status(
        val state: String,
        val progress: Int? = null,
        val reason: String? = null,
        val bytesDownloaded: Long? = null,
        val totalBytes: Long? = null,
        val speedBytesPerSec: Long? = null,
        val songNumber: String? = null,
    ) {
        val percent: Int?
            get() {
                val got = bytesDownloaded
                val total = totalBytes
                // Byte counts win when both are present and total is positive. For example, 2500
                // of 10000 gives 25, and 12000 of 10000 gives 120, clamped to 100. Without them,
                // or with a total of 0, the server's progress is used as is.
                return if (got != null && total != null && total > 0L) {
                    (got * 100 / total).toInt().coerceIn(0, 100)
                } else {
                    progress
                }
            }

        /**
         * Any other state, including "unknown", counts as not in progress.
         */
        val inProgress get() = state == "queued" || state == "downloading"
    }

    /**
     * A null numbers means the server reported no change since the requested version.
     */
    data class Library(val version: String, val numbers: List<String>?)

    /**
     * Both invalid JSON and a top-level non-object, such as an array, become CatalogException with
     * the original cause attached.
     */
    private fun parse(text: String): JsonObject =
        runCatching { Json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw CatalogException("下載服務回應格式錯誤", it) }

    /**
     * A JSON null gives null. Numbers and booleans give their literal text.
     */
    private fun JsonObject.textOf(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.textOrEmpty(key: String): String = textOf(key).orEmpty()

    private fun JsonObject.longOf(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    /**
     * A missing or non-text state becomes "unknown", which inProgress treats as finished.
     */
    private fun status(json: JsonObject): Status = Status(
        state = json.textOf("state") ?: "unknown",
        progress = (json["progress"] as? JsonPrimitive)?.intOrNull,
        reason = json.textOf("reason"),
        bytesDownloaded = json.longOf("bytesDownloaded"),
        totalBytes = json.longOf("totalBytes"),
        speedBytesPerSec = json.longOf("speedBytesPerSec"),
        songNumber = json.textOf("songNumber"),
    )

    companion object {
        const val KEY_HEADER = "X-Caroke-Key"
        const val ROLE_OWNER = "owner"
        const val ROLE_FRIEND = "friend"

        /**
         * 正規化伺服器網址：只接受 http/https，不可含帳密、查詢或片段；去除尾端斜線。
         */
        fun normalizeServer(value: String): String {
            // A string that URI cannot parse becomes null and fails validation below.
            val uri = runCatching { URI(value.trim()) }.getOrNull()
            val valid = uri != null
                && uri.scheme in setOf("http", "https")
                && !uri.host.isNullOrBlank()
                && uri.userInfo == null
                && uri.rawQuery == null
                && uri.rawFragment == null
            if (!valid || uri == null) throw IllegalArgumentException("下載服務網址必須是 http(s)，且不含帳密、查詢參數")
            // trimEnd removes every trailing slash, so "$server/api/..." never contains a double
            // slash. Any path before the slashes is kept.
            return uri.toString().trimEnd('/')
        }
    }
}
