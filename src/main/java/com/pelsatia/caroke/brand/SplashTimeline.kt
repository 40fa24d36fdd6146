package com.pelsatia.caroke.brand

/**
 * 開屏時間軸 (毫秒)。場景跑到 [HOLD_AT] 停住 [HOLD_MS]，期間 logo 隨拍子脈動，之後收尾成 logo；
 * 時間軸共 MotionMode.Full.durationMs (7100)，停住結束 (6500) 即略過跳到的位置。
 */
internal object SplashTimeline {
    private const val HOLD_AT = 3_000f
    private const val HOLD_MS = 3_500f
    private const val BEAT_MS = 500f

    /** 標語逐字唱出的區間 (場景毫秒)，每字平分。 */
    private const val LYRIC_START = 1_900
    private const val LYRIC_END = 2_500

    /** 各行文字的出場時間 (場景毫秒)。 */
    val TEXT = SplashText.Timing(
        latin = 1_600,
        cjk = 1_750,
        tagShow = 1_800 to 2_050,
        english = 2_500 to 2_900,
        layout = 1_350 to 1_750,
    )

    /**
     * The zh-TW lines, one character per glyph of the tagline's run in R.raw.brand_text.
     */
    private val LYRICS = mapOf(
        Tagline.DRIVE to "邊開車邊唱歌",
        Tagline.GAS to "油門踩下，開唱",
        Tagline.JAM to "塞車也要唱",
        Tagline.LANE to "歌聲不換道",
        Tagline.ROAD to "一路唱到底",
        Tagline.ROOM to "車廂就是包廂",
        Tagline.STAR to "人人都是巨星",
        Tagline.WHEEL to "握緊方向盤，開唱",
    )

    /** 標語每字一格，平分 [LYRIC_START]..[LYRIC_END]。 */
    fun lyricSlots(tagline: Tagline): List<LyricSlot> {
        val line = LYRICS.getValue(tagline)
        val step = (LYRIC_END - LYRIC_START) / line.length
        return line.mapIndexed { i, c -> LyricSlot(c, LYRIC_START + i * step, LYRIC_START + (i + 1) * step) }
    }

    /** 唱到時多跳一下的字 (標語字形的索引)。 */
    fun emphasis(tagline: Tagline): Set<Int> = when (tagline) {
        Tagline.DRIVE -> setOf(4, 5)
        Tagline.GAS -> setOf(5, 6)
        Tagline.JAM -> setOf(4)
        Tagline.LANE -> setOf(0, 1)
        Tagline.ROAD -> setOf(2)
        Tagline.ROOM -> setOf(4, 5)
        Tagline.STAR -> setOf(4, 5)
        Tagline.WHEEL -> setOf(6, 7)
    }

    /** 時間軸換成場景時間：停住期間固定在 [HOLD_AT]，之後扣掉 [HOLD_MS]。 */
    fun scene(timeline: Float): Float = when {
        timeline < HOLD_AT -> timeline
        timeline < HOLD_AT + HOLD_MS -> HOLD_AT
        else -> timeline - HOLD_MS
    }

    /** 停住期間每拍一次的脈動 (每拍起訖皆為 0)；其餘時間為 0。 */
    fun holdBeat(timeline: Float): Float =
        if (timeline < HOLD_AT || timeline >= HOLD_AT + HOLD_MS) 0f
        else Ease.bump((timeline - HOLD_AT) % BEAT_MS, 0f, BEAT_MS)

    /**
     * Share of the line sung by scene time [t], 0..1. The full-width comma is not sung, so it
     * does not count.
     */
    fun lyricProgress(slots: List<LyricSlot>, t: Float): Float {
        val sung = slots.filterNot { it.punctuation }
        if (sung.isEmpty()) return 0f
        return sung.sumOf { Ease.progress(t, it.start.toFloat(), it.end.toFloat()).toDouble() }.toFloat() / sung.size
    }
}
