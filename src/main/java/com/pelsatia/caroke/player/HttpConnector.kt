/*
 * Performs an HTTP GET while following redirects by hand, so each hop can be checked before the
 * next connection opens. get tries up to eleven connections. Any non-redirect status, errors
 * included, is returned with its open connection and the final URL, and the caller is left to read
 * and disconnect it.
 */
package com.pelsatia.caroke.player

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 自己用 [HttpURLConnection] 處理重新導向（最多 [MAX_REDIRECTS] 次）。
 */
internal class HttpConnector(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) {
    /** [get] 的結果。 */
    class Response(val connection: HttpURLConnection, val code: Int, val url: URL)

    fun get(url: URL, headers: Map<String, String>, range: String?): Response {
        var current = url
        var requestHeaders: Map<String, String> = headers
        repeat(MAX_REDIRECTS + 1) {
            val conn = current.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            // Asks for the unencoded body, so Range offsets refer to the raw bytes.
            conn.setRequestProperty("Accept-Encoding", "identity")
            requestHeaders.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // Range is sent on every hop, including cross-host ones, unlike the caller's headers.
            range?.let { conn.setRequestProperty("Range", it) }

            val code = conn.responseCode
            if (code !in REDIRECT_CODES) {
                return Response(conn, code, current)
            }
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location == null) throw IOException("重新導向缺少 Location")
            // A relative Location resolves against the current URL.
            val next = URL(current, location)
            // 不允許 https 降級到 http。
            if (current.protocol == "https" && next.protocol != "https") {
                throw IOException("不允許從 https 導向 http")
            }
            if (!sameHost(current, next)) requestHeaders = emptyMap() // 跨主機不送原本的標頭
            current = next
        }
        throw IOException("重新導向次數過多")
    }

    companion object {
        private const val MAX_REDIRECTS = 10
        private val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MULT_CHOICE, HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER, 307, 308,
        )

        fun sameHost(a: URL, b: URL) =
            a.host.equals(b.host, ignoreCase = true) && port(a) == port(b)

        private fun port(u: URL) = if (u.port != -1) u.port else u.defaultPort
    }
}
