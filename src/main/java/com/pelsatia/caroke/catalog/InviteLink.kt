/*
 * Turns an invite URI string into a code and an optional server URL, returning null instead of
 * throwing for any rejected input. parse checks scheme and host without regard to case. It then
 * splits the raw query itself so each name and value is form-decoded exactly once. Finally it
 * hands the code to InviteCode.normalize and the server to ServiceUrl.fromInput.
 */
package com.pelsatia.caroke.catalog

import java.net.URI
import java.net.URLDecoder

/**
 * 邀請連結的解析：`caroke://invite?code=<碼>&server=<服務網址>`。
 * 本類別只負責「字串 → 欄位」，不碰任何 App 狀態。
 *
 * 與 [ServiceUrl] 職責分開：那支管「網址該不該連」，這支只負責「這串連結拆得開嗎」——
 * 只有 code、沒有 server 的連結也是合法的。
 */
data class InviteLink(
    val code: String,
    /** 已驗證的服務網址；連結沒帶 server（或驗證不過）時為 null。 */
    val server: String?,
) {
    companion object {
        const val SCHEME = "caroke"
        const val HOST = "invite"

        /**
         * 從字串解析邀請連結，明顯不合法（非 caroke://invite、缺 code、code 格式不對）一律回 null，
         * 不拋例外。
         */
        fun parse(uri: String): InviteLink? {
            // URI syntax errors become null; the input is trimmed first so surrounding whitespace
            // does not make parsing fail.
            val parsed = runCatching { URI(uri.trim()) }.getOrNull() ?: return null
            if (!SCHEME.equals(parsed.scheme, ignoreCase = true) ||
                !HOST.equals(parsed.host, ignoreCase = true)
            ) return null
            // 手動拆 raw query，逐一解碼（含 + → 空白）；解不開的參數直接略過。
            val params: Map<String, String> =
                parsed.rawQuery.orEmpty().split('&').mapNotNull { pair ->
                    val eq = pair.indexOf('=')
                    // eq <= 0 drops pairs with no '=' or an empty name, such as "code" or "=abc";
                    // a missing query becomes one empty pair, which is dropped here too.
                    if (eq <= 0) null
                    else runCatching {
                        decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
                    }.getOrNull()
                }.toMap()
            // toMap keeps the last duplicate, so "code=a&code=b" uses b; if normalize yields null
            // the whole link is rejected.
            val code = params["code"]?.let { InviteCode.normalize(it) } ?: return null
            // A server that fromInput rejects only leaves server null, and the link is still
            // returned.
            val server = params["server"]?.let { ServiceUrl.fromInput(it) }
            return InviteLink(code, server)
        }

        /** application/x-www-form-urlencoded 的通用解碼（含 + → 空白）；解不了會拋例外。 */
        private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
    }
}
