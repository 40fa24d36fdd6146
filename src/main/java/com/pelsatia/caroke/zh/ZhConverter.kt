/*
 * Converts Chinese text between scripts by passing it through a fixed chain of longest-match
 * dictionaries, one full pass per dictionary in order, so each dictionary rewrites the previous
 * one's output. Dictionaries load lazily through the open function on first use, and a missing one
 * throws. Results for each direction are cached in that direction's own LRU cache, keyed by the
 * input text.
 */
package com.pelsatia.caroke.zh

/**
 * 簡↔繁轉換器，以最長比對依序套用各字典。
 *
 * 轉換鏈：
 * - 簡體 → 台灣正體：s2t → tw_phrases → tw_variants
 * - 台灣正體 → 簡體：tw2s_pre → t2s
 *
 * 搜尋以單字正規化（[searchKey]）比對，把繁/簡異體消除，使搜尋跨字形生效。
 *
 * 詞典由 [open] 提供（檔名→內容，找不到回傳 null）。
 */
class ZhConverter(private val open: (String) -> String?) {
    // 各詞典延遲載入：搜尋只需 t2s；用不到的方向不載。
    private val s2t by lazy { load("s2t.txt") }
    private val twPhrases by lazy { load("tw_phrases.txt") }
    private val twVariants by lazy { load("tw_variants.txt") }
    private val tw2sPre by lazy { load("tw2s_pre.txt") }
    private val t2s by lazy { load("t2s.txt") }

    /**
     * Each direction keeps up to 4096 inputs, so converting the same line again returns the first
     * result without rerunning the chain.
     */
    private val toHantCache = LruCache(4096)
    private val toHansCache = LruCache(4096)

    fun convert(
        text: String,
        script: Script,
    ): String =
        when (script) {
            Script.HANT_TW -> toTraditionalTw(text)
            Script.HANS -> toSimplified(text)
        }

    /** 簡體 → 台灣正體。 */
    fun toTraditionalTw(text: String): String =
        cached(text, toHantCache) { t ->
            listOf(s2t, twPhrases, twVariants).fold(t) { acc, dict -> dict.convert(acc) }
        }

    /** 台灣正體 → 簡體。 */
    fun toSimplified(text: String): String =
        cached(text, toHansCache) { t ->
            listOf(tw2sPre, t2s).fold(t) { acc, dict -> dict.convert(acc) }
        }

    /**
     * 搜尋正規化鍵：把繁體單字再映成簡體基準（t2s），使繁/簡異體可互搜。
     * 不含漢字則只做小寫，不動其字元。
     */
    fun searchKey(text: String): String = (if (containsHan(text)) t2s.convert(text) else text).lowercase()

    private fun cached(
        text: String,
        cache: LruCache,
        convert: (String) -> String,
    ): String {
        // Empty or Han-free text comes back unchanged, skipping both the cache and any dictionary
        // loading.
        if (text.isEmpty() || !containsHan(text)) return text
        cache[text]?.let { return it }
        return convert(text).also { cache[text] = it }
    }

    private fun load(name: String): Dictionary = Dictionary.parse(open(name)?.lineSequence() ?: error("找不到簡繁字典: $name"))

    companion object {
        /** 由打包於 classpath 的字典建構。 */
        fun fromClasspath(): ZhConverter =
            ZhConverter { name ->
                readBundledText("zh/$name")
            }

        /** 是否含 CJK 統一漢字。 */
        private fun containsHan(text: CharSequence): Boolean {
            for (ch in text) {
                val code = ch.code
                // Checks single UTF-16 chars, so ideographs outside the BMP, stored as surrogate
                // pairs, are not detected.
                if (code in 0x3400..0x9FFF || code in 0xF900..0xFAFF) return true
            }
            return false
        }
    }
}
