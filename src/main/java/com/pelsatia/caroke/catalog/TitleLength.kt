package com.pelsatia.caroke.catalog

/**
 * Title-length bucketing: groups song titles by their DISPLAY length in
 * Chinese characters for the song-search UI.
 *
 * Only CJK Han ideographs count toward the display length; text inside brackets and
 * skipped punctuation/whitespace are ignored, and any other character outside brackets
 * makes the whole title OTHER.
 */
object TitleLength {
    const val OTHER = 0
    const val LONG = 10

    /** Bucket count for [chars]: OTHER for non-positive, else chars capped at [LONG]. */
    fun group(chars: Int): Int = if (chars <= 0) OTHER else minOf(chars, LONG)

    /** Counted display characters for [name]; OTHER when a non-Han, non-skipped char appears outside brackets. */
    fun chars(name: String): Int {
        var n = 0
        var skipDepth = 0
        var i = 0
        while (i < name.length) {
            var cp = name[i].code
            // A valid surrogate pair is merged into one code point and counts once. For example,
            // the pair D840 DC00 becomes 0x20000. A lone surrogate is neither Han nor skipped, so
            // the title becomes OTHER.
            if (Character.isHighSurrogate(cp.toChar()) && i + 1 < name.length && Character.isLowSurrogate(name[i + 1])) {
                cp = 0x10000 + ((cp - 0xD800) shl 10) + (name[i + 1].code - 0xDC00)
                i += 1
            }
            i += 1
            when {
                // Bracketed text (e.g. a subtitle) is not counted.
                cp in OPEN -> skipDepth += 1
                // An unmatched close bracket is ignored, so the depth never goes negative.
                cp in CLOSE -> if (skipDepth > 0) skipDepth -= 1
                skipDepth > 0 -> Unit
                isHan(cp) -> n += 1
                isSkipped(cp) -> Unit
                else -> return OTHER
            }
        }
        // An empty or all-skipped title returns 0, which equals OTHER.
        return n
    }

    private fun isHan(cp: Int): Boolean =
        cp in 0x4E00..0x9FFF ||
            cp in 0x3400..0x4DBF ||
            cp in 0xF900..0xFAFF ||
            cp in 0x20000..0x3134F ||
            cp == 0x3007

    private fun isSkipped(cp: Int): Boolean =
        cp <= 0x20 || cp == 0x03000 || cp == 0x000A0 ||
            cp in 0x00021..0x0002F ||
            cp in 0x0003A..0x00040 ||
            cp in 0x0005B..0x00060 ||
            cp in 0x0007B..0x0007E ||
            cp == 0x000B7 ||
            cp in 0x02010..0x02027 ||
            cp in 0x03001..0x03006 ||
            cp in 0x03008..0x0303F ||
            cp == 0x030FB ||
            cp in 0x0FF01..0x0FF0F ||
            cp in 0x0FF1A..0x0FF20 ||
            cp in 0x0FF3B..0x0FF40 ||
            cp in 0x0FF5B..0x0FF65

    private val OPEN = setOf('('.code, '（'.code, '['.code, '【'.code, '［'.code, '〔'.code, '{'.code)
    private val CLOSE = setOf(')'.code, '）'.code, ']'.code, '】'.code, '］'.code, '〕'.code, '}'.code)
}
