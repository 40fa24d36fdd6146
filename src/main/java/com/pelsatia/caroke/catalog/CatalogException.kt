package com.pelsatia.caroke.catalog

import java.io.IOException

/**
 * As an IOException, it is caught by any handler that catches IOException.
 */
open class CatalogException(message: String, cause: Throwable? = null) : IOException(message, cause)

/**
 * Maps an HTTP status that did not fetch what was asked into a person-readable reason:
 * access denials and redirects get their own text, anything else keeps the raw code.
 */
internal fun httpStatusMessage(status: Int): String = when (status) {
    /**
     * Access denials point to the key or account rather than showing only a bare code.
     */
    401, 403 -> "存取被拒（HTTP $status），請檢查金鑰或帳號"
    in 300..399 -> "伺服器要求轉址（HTTP $status），請設定最終網址"
    else -> "HTTP $status"
}
