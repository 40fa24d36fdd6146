package com.pelsatia.caroke.catalog

/**
 * 伺服器 403 body 的 `code`。客戶端依此分派 UI。
 * [INVITE_MISSING] / [INVITE_INVALID] 表示 invite 本身失效，獨立分類；
 * [INVITE_DISABLED] / [INVITE_EXPIRED] 不當成 invite 失效。
 */
enum class AccessCode(val wire: String) {
    INVITE_MISSING("invite_missing"),
    INVITE_INVALID("invite_invalid"),
    INVITE_DISABLED("invite_disabled"),
    INVITE_EXPIRED("invite_expired"),
    PAUSED("paused"),
    FETCH_NOT_ALLOWED("fetch_not_allowed"),
    CONCURRENT_LIMIT("concurrent_limit"),
    DAILY_LIMIT("daily_limit");

    /** invite 本身失效（缺少或無效）。 */
    val invalidatesInvite: Boolean get() = this == INVITE_MISSING || this == INVITE_INVALID

    companion object {
        /**
         * Exact, case-sensitive match; a null or unrecognised wire value returns null instead of
         * falling back to any entry.
         */
        fun of(wire: String?): AccessCode? = entries.firstOrNull { it.wire == wire }
    }
}
