package com.pelsatia.caroke.catalog

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 403/401 body：`{ error, code }`。`code` 是穩定機器代碼；`error` 是伺服器給的人話。
 *
 * 繼承 [HttpStatusException]：建構子帶 `reason`（人話）→ `message = reason`
 * （機器代碼只存在 [code]，不混進給使用者看的句子）。
 */
class AccessDeniedException(
    status: Int,
    body: String,
    val code: AccessCode,
    val reason: String?,
) : HttpStatusException(status, body, reason ?: "存取被拒（${code.wire}）") {

    companion object {
        /**
         * 從 403/401 body 解出 [AccessDeniedException]；其他狀態、body 非 JSON 或無法辨識
         * `code` 時回 null — 未知代碼不冒充為已知。
         */
        fun parse(status: Int, body: String): AccessDeniedException? {
            if (status != 401 && status != 403) return null
            // A malformed body, or JSON that is not an object, yields null instead of throwing.
            val obj = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
            val code = AccessCode.of((obj["code"] as? JsonPrimitive)?.contentOrNull) ?: return null
            // A blank error string becomes null, so the message falls back to the text built from
            // the code.
            return AccessDeniedException(status, body, code, (obj["error"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() })
        }
    }
}
