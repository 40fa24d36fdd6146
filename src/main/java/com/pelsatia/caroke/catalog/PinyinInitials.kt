package com.pelsatia.caroke.catalog

import com.pelsatia.caroke.zh.readBundledText

/**
 * Pinyin (or zhuyin) initials for search. Each character maps to the initials of all its
 * readings, loaded from a tab-separated table (`initials<TAB>chars` per line, `#` comments).
 * A character with several readings contributes every reading's initial; [variants] fans these
 * out combinatorially, capped at [MAX_VARIANTS] combinations. ASCII letters/digits pass through.
 */
class PinyinInitials(open: () -> String?) {
    // char → the initials of its readings, one char per reading
    private val table: Map<Char, String> by lazy {
        // A missing table fails on first use of the table, not when the object is constructed.
        val text = open() ?: error("找不到拼音首字母表")
        val map = mutableMapOf<Char, String>()
        text.lineSequence().filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val (initial, chars) = line.split('\t', limit = 2)
            // A character listed on several lines keeps the initials from the last one.
            chars.forEach { map[it] = initial }
        }
        map.toMap()
    }

    /** All initial strings for this text — one per combination of its characters' readings.
     *  A run of ASCII letters/digits contributes only its first char, lowercased. */
    fun variants(text: String): List<String> {
        // Seeded with one empty prefix so the first character has something to extend; text
        // yielding nothing leaves only "", removed at the end.
        var results = listOf("")
        var prevIsAscii = false
        text.forEach { c ->
            val initials = table[c]
            when {
                initials != null -> {
                    // Each prefix is extended by every reading; initials "hx" then "cz" give hc,
                    // hz, xc, xz. A third two-reading character makes 8, cut to the first 4.
                    results = results.flatMap { prefix ->
                        initials.map { prefix + it }
                    }.take(MAX_VARIANTS)
                    prevIsAscii = false
                }
                isAsciiLetterOrDigit(c) -> {
                    // Only the first char of an ASCII run is added, so "Abc12" contributes just
                    // "a".
                    if (!prevIsAscii) results = results.map { it + c.lowercaseChar() }
                    prevIsAscii = true
                }
                else -> prevIsAscii = false
            }
        }
        return results.filter { it.isNotEmpty() }
    }

    companion object {
        const val MAX_VARIANTS = 4
        fun fromClasspath(): PinyinInitials =
            PinyinInitials { readBundledText("pinyin/initials.txt") }
        fun zhuyinFromClasspath(): PinyinInitials =
            PinyinInitials { readBundledText("pinyin/zhuyin.txt") }

        /** Search initials: pinyin variants followed by zhuyin variants of all texts,
         *  deduplicated and joined with `|`. */
        fun searchInitials(
            pinyin: PinyinInitials,
            zhuyin: PinyinInitials,
            vararg texts: String,
        ): String {
            val forms = (texts.flatMap(pinyin::variants) + texts.flatMap(zhuyin::variants)).distinct()
            return forms.joinToString("|")
        }

        private fun isAsciiLetterOrDigit(c: Char) =
            c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9'
    }
}
