/*
 * Talks to an OpenList server through its JSON API, to list remote folders and to look up a file's
 * playable raw_url. list and get build a request body and pass it to request. request logs in
 * first when auth has no token, and it retries once after an Unauthorized. call posts to
 * /api/<action> and turns both HTTP 401 and a body code of 401 into the private Unauthorized
 * signal. It returns the data object, or null when the message says "not found". auth.token is
 * shared mutable state that login clears and then sets again. normalizeServer runs during
 * construction, so a bad server string makes the constructor throw IllegalArgumentException.
 */
package com.pelsatia.caroke.catalog

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * OpenList HTTP API 客戶端：瀏覽遠端資料夾、取得檔案 raw_url（播放／下載網址）。
 *
 * - API 一律 POST `/api/...` + JSON；登入回傳 token
 * - 只接受 http/https；server 不得含憑證、query、fragment
 * - 尚無 token 時先登入；單次呼叫回 401 才重登重試一次；其餘（含 403）直接丟例外
 */
class OpenListClient(
    server: String,
    private val auth: OpenListAuth? = null,
    val http: HttpClient = HttpClient(),
) {
    /** 正規化後的 server。 */
    val server: String = normalizeServer(server)

    /** 一個目錄項目。 */
    data class Entry(val name: String, val isDir: Boolean, val size: Long)

    /** fs/list 結果；total 供分頁判斷。 */
    data class Listing(val entries: List<Entry>, val total: Int)

    /** 單檔資訊（fs/get）：帶出可播放／下載的 raw_url。 */
    data class FileInfo(val name: String, val isDir: Boolean, val size: Long, val rawUrl: String)

    /** 列出 [path] 底下一頁內容。 */
    fun list(path: String, page: Int = 1, perPage: Int = 100, refresh: Boolean = false): Listing {
        val body = buildJsonObject {
            put("path", path)
            put("password", "")
            put("page", page); put("per_page", perPage)
            put("refresh", refresh)
        }
        // request gives null only for a "not found" message, so list turns it into an error while
        // get returns null.
        val data = request("fs/list", body) ?: throw CatalogException("OpenList 找不到目錄：$path")
        val entries = (data["content"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            Entry(o.string("name"), o.bool("is_dir"), o.long("size"))
        } ?: emptyList()
        // Entries that are not JSON objects are dropped, so total can exceed the count shown, e.g.
        // total 250 with 100 entries on page one; a missing total falls back to entries.size.
        return Listing(entries, (data["total"] as? JsonPrimitive)?.intOrNull ?: entries.size)
    }

    /** 取單檔資訊（回傳可播放/下載的 raw_url）。 */
    fun get(path: String): FileInfo? {
        val body = buildJsonObject { put("path", path); put("password", "") }
        val data = request("fs/get", body) ?: return null
        val url = resolveUrl(data.string("raw_url"))
        return FileInfo(data.string("name"), data.bool("is_dir"), data.long("size"), url)
    }

    /** 連線預檢：以 [timeoutMs] 逾時 GET `/ping`，成功即回 true。 */
    fun ping(timeoutMs: Int): Boolean = try {
        // A separate client keeps the short timeout from affecting http; only CatalogException is
        // mapped to false, and other exceptions propagate.
        val shortTimeout = HttpClient(
            http.extraHeaders,
            timeoutMs,
            timeoutMs,
        )
        shortTimeout.get("$server/ping"); true
    } catch (_: CatalogException) { false }

    // --- 私有：登入 + 401 重試 ---

    /** 回 fs 類動作的 data 物件；若 token 過期，登入後重試一次。 */
    private fun request(action: String, body: JsonObject): JsonObject? {
        // Without auth, every call is sent with no Authorization header.
        if (auth != null && auth.token == null) login(auth)
        return try {
            call(action, body)
        } catch (e: Unauthorized) {
            // token 過期：重登一次再試，仍 401 就報錯（避免迴圈）
            if (auth == null) throw CatalogException("")
            // login clears the token first, so a failed relogin leaves it null and the next
            // request tries to log in again.
            login(auth)
            try {
                call(action, body)
            } catch (e2: Unauthorized) {
                throw CatalogException("")
            }
        }
    }

    private fun login(auth: OpenListAuth) {
        auth.token = null
        val data = try {
            call("auth/login", buildJsonObject {
                put("username", auth.username); put("password", auth.password)
            }, withToken = false)
        } catch (e: Unauthorized) {
            // For auth/login, any non-200 body code raises Unauthorized, which ends up here and
            // then fails as a missing token.
            null
        }
        val token = data?.string("token")?.takeIf { it.isNotBlank() }
        if (token == null) throw CatalogException("")
        auth.token = token
    }

    /**
     * 打 `/api/<action>`，回 `data`（路徑不存在時為 null）。
     * 401 → [Unauthorized]；403 → 直接以 OpenList 訊息丟例外（不做任何重試／登入）；
     * 其他非 200 依 code/message 丟例外。
     */
    private fun call(action: String, body: JsonObject, withToken: Boolean = true): JsonObject? {
        val token = auth?.token
        // The token is sent as the bare header value, with no scheme prefix.
        val headers = if (withToken && token != null) mapOf("Authorization" to token) else emptyMap()
        val raw = try {
            http.post(
                "$server/api/$action",
                "application/json; charset=utf-8",
                body.toString().toByteArray(Charsets.UTF_8),
                headers,
            )
        } catch (e: HttpStatusException) {
            // HTTP status 401 and body code 401 both become Unauthorized, so request treats them
            // the same way.
            if (e.status == 401) throw Unauthorized()
            throw e
        }
        val root = runCatching { Json.parseToJsonElement(raw).jsonObject }
            .getOrElse { throw CatalogException("", it) }
        val code = (root["code"] as? JsonPrimitive)?.intOrNull
        val message = root.string("message")
        when {
            // A 200 code with absent or non-object data is an error, not a null result.
            code == 200 -> return root["data"] as? JsonObject
                ?: throw CatalogException("")
            code == 401 || action == "auth/login" -> throw Unauthorized()
            // 403 直接顯示，不重登
            code == 403 -> throw CatalogException("$message")
            // 「路徑不存在」：回 null，由呼叫端處理
            message.contains("not found", ignoreCase = true) -> return null
            else -> throw CatalogException("$code$message")
        }
    }

    /** 驗 URL（只 http/https）並解析相對路徑到同 server 的絕對網址。 */
    private fun resolveUrl(raw: String): String {
        if (raw.isBlank()) return ""
        val resolved = runCatching { URI("$server/").resolve(raw.trim()) }.getOrNull()
        if (resolved == null || resolved.scheme !in setOf("http", "https") || resolved.userInfo != null) {
            throw CatalogException("OpenList 回傳的播放網址無效")
        }
        return resolved.toString()
    }

    /**
     * This is private and never leaves the class, because request converts it to CatalogException.
     */
    private class Unauthorized : Exception()

    companion object {
        /** 正規化 server：trim，並驗 http(s)、有 host 且不含憑證/查詢/片段。 */
        fun normalizeServer(value: String): String {
            // A parse failure yields null, which makes the require below fail.
            val uri = runCatching { URI(value.trim()) }.getOrNull()
            val ok = uri != null &&
                uri.scheme in setOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null
            require(ok) { "OpenList 網址必須是 http(s)，且不含帳密、查詢參數" }
            return uri!!.toString().trimEnd('/')
        }

        /** 把子名接到父路徑（拒絕 . / .. 路徑段）。 */
        fun child(parent: String, name: String): String {
            // 路徑段不得為空、. 或 ..
            require(name.isNotEmpty() && name != "." && name != ".." &&
                !name.any { it == '/' }) { "$name" }
            // Empty segments are dropped, so parent "//a//b/" with name "c" gives "/a/b/c", and
            // parent "" or "/" gives "/c".
            val segments = parent.split('/').filter { it.isNotEmpty() }
            require(segments.none { it == "." || it == ".." }) { "$parent" }
            return (listOf("") + segments + name).joinToString("/")
        }
    }
}
