/*
 * Holds a key→value table parsed from tab-separated lines and rewrites text by greedy
 * longest-match replacement. parse records the longest key length, which bounds how far
 * matchLength looks ahead from each position in convert.
 */
package com.pelsatia.caroke.zh

/** 一張詞典：key → value，查詢時永遠取「最長比對」。 */
internal class Dictionary private constructor(
    private val entries: Map<String, String>,
    private val maxKeyLength: Int,
) {
    /** 把 [text] 裡能命中的 key 一律換成 value，最長詞優先、其餘原字輸出。 */
    fun convert(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val matchLen = matchLength(text, i)
            if (matchLen == 0) {
                out.append(text[i])
                i += 1
            } else {
                out.append(entries.getValue(text.substring(i, i + matchLen)))
                i += matchLen
            }
        }
        return out.toString()
    }

    private fun matchLength(
        text: String,
        start: Int,
    ): Int {
        // Tries lengths from longest to 1, so at "ABC" with keys "A" and "AB" it takes "AB"; near
        // the end of text the limit shrinks to the characters left.
        val limit = minOf(maxKeyLength, text.length - start)
        for (len in limit downTo 1) {
            if (text.substring(start, start + len) in entries) return len
        }
        return 0
    }

    companion object {
        /** 解析每行 `key<TAB>value`，略過 `#` 開頭的行與沒有 key 的行。 */
        fun parse(lines: Sequence<String>): Dictionary {
            val entries = HashMap<String, String>()
            var maxKeyLength = 1
            for (line in lines) {
                if (line.startsWith("#")) continue
                val tab = line.indexOf('\t')
                // Skips lines with no tab (-1) and lines starting with a tab (0), whose key would
                // be empty.
                if (tab <= 0) continue
                val key = line.substring(0, tab)
                val value = line.substring(tab + 1)
                entries[key] = value // 後出現者覆蓋
                if (key.length > maxKeyLength) maxKeyLength = key.length
            }
            return Dictionary(entries, maxKeyLength)
        }
    }
}
