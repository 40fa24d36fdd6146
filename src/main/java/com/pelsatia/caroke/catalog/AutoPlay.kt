package com.pelsatia.caroke.catalog

import kotlin.random.Random

/**
 * 車內自動點歌的選曲邏輯 — 純函式，可獨立單元測試。
 *
 * 行為：
 *  - chart：要播的歌庫。
 *  - recent：最近播過的 song number（新到舊）。
 *  - 優先挑 recent 裡沒播過的歌；全庫都播過就退成「只排除上一首」。
 *  - chart 為空回 null。
 */
object AutoPlay {

    /** 連續點歌失敗熔斷上限。 */
    const val MAX_FAILURES = 3

    /** 視為「剛唱過」的近幾首。 */
    const val RECENT_LIMIT = 30

    /** 以預設亂數來源選曲。 */
    fun pick(chart: List<String>, recent: List<String>): String? = pick(chart, recent, Random.Default)

    /** @return 這一輪要點的 song number；chart 空回 null。 */
    fun pick(chart: List<String>, recent: List<String>, random: Random): String? {
        // Duplicates are dropped so each song has the same chance of being picked.
        val songs = chart.distinct()
        if (songs.isEmpty()) return null
        val avoid = recent.toHashSet()
        // Falls back from unplayed songs, to all but the last played, to the whole chart; chart
        // [A] with recent [A] still yields A.
        val fresh = songs.filter { it !in avoid }
            .ifEmpty { songs.filter { it != recent.firstOrNull() } }
            .ifEmpty { songs }
        return fresh[random.nextInt(fresh.size)]
    }
}
