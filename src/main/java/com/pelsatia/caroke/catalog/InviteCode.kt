package com.pelsatia.caroke.catalog

/**
 * Invite codes: [LENGTH] characters from [ALPHABET], written in dash-separated groups of four,
 * e.g. `ABCD-EFGH-JKLM-NPQR`. Dashes and whitespace are ignored when reading a code.
 */
object InviteCode {

    /** Characters a code may contain — no `0`/`1`, no `I`/`O`. */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    /**
     * 16 symbols from a 32-character alphabet give 32^16 = 2^80 possible codes.
     */
    const val LENGTH = 16

    /** Request header that carries the invite code. */
    const val HEADER = "X-Caroke-Invite"

    private const val GROUP = 4

    /** Request headers carrying [code], or none when it is not well-formed. */
    fun headers(code: String): Map<String, String> =
        normalize(code)?.let { mapOf(HEADER to it) } ?: emptyMap()

    /** A well-formed code's canonical form, or null when it is not a valid code. */
    fun normalize(raw: String): String? {
        val body = raw.filterNot { it == '-' || it.isWhitespace() }.uppercase()
        // "abcd efgh-jklm npqr" becomes "ABCD-EFGH-JKLM-NPQR"; 15 characters or any 0 or O gives
        // null.
        return body.takeIf { it.length == LENGTH && it.all(ALPHABET::contains) }?.let(::group)
    }

    /**
     * Cleans typed input: characters outside [ALPHABET] are dropped, the rest is uppercased, cut to
     * [LENGTH] and regrouped.
     */
    fun formatInput(raw: String): String =
        group(
            raw.uppercase()
                .filter(ALPHABET::contains)
                .take(LENGTH)
        )

    /**
     * The last group may be short while typing, e.g. "abc1de" becomes "ABCD-E".
     */
    private fun group(chars: String): String = chars.chunked(GROUP).joinToString("-")
}
