/*
 * Lays out the splash from screen size and text measured at em 100. A width/height ratio of at
 * least 2 places the logo beside the text, and anything else stacks them, with the narrow case
 * (ratio below 1) sized from width. compute sizes three lines, caps the tag, scales all lines to
 * fit, then places the boxes and baselines.
 */
package com.pelsatia.caroke.brand

/** 開屏版面座標；依螢幕尺寸自適應。
 *  寬螢幕方塊與文字塊橫向並列、其餘直向堆疊，整組置中。*/
class SplashLayout(
    val width: Float,
    val height: Float,
    val u: Float,
    /** 寬螢幕版型 (寬高比 ≥ 2.0)：logo + 文字塊橫向並列；直式為直向堆疊。 */
    val wide: Boolean,
    /** 起始方塊：落在螢幕正中央。 */
    val start: Box,
    /** 終點方塊：版型中 logo 的位置 (與文字塊並列或在其上方)。 */
    val end: Box,
    /** 呼叫端傳入的 logo 方塊。 */
    val logo: Box,
    val text: TextBlock,
) {
    /** 圖像方塊：左上角 (x,y) 與邊長 s。 */
    data class Box(val x: Float, val y: Float, val s: Float)

    /** 單行文字：baseline-left (x,y) 與字級 em。 */
    data class Line(val x: Float, val y: Float, val em: Float) {
        /**
         * Widths are measured at em 100, so multiplying one by scale gives its width at this em.
         */
        val scale: Float get() = em / 100f
    }

    class TextBlock(
        val wordmark: Line,
        val tag: Line,
        val english: Line,
    )

    companion object {
        private const val ASCENT = 78f
        private const val TAG_ASCENT = 92f
        private const val TAG_HEIGHT = 1.12f
        private const val TAG_PAD = 8f
        private const val EN_PAD = 4f
        private const val WM_PAD = 2f

        const val FONT_SCALE_FIT = 0.9f

        fun compute(
            w: Float,
            h: Float,
            text: BrandText,
            tag: GlyphRun,
            logo: Box,
        ): SplashLayout {
            val ratio = w / h
            val wide = ratio >= 2.0f
            val narrow = ratio < 1.0f
            val u = minOf(w, h) / 100f

            // 基準尺寸：窄螢幕取寬度，其餘取高度；寬螢幕的尺寸直接依高度。
            val dim = if (narrow) w else h
            // For w 2400 and h 1000 (wide), wmEm is 150, tagEm 85 and enEm 30.
            var wmEm = if (wide) 0.15f * h else if (narrow) 0.12f * w else 0.12f * h
            var tagEm = if (wide) 0.085f * h else if (narrow) 0.095f * w else 0.075f * h
            var enEm = (
                if (wide) 0.03f else if (narrow) 0.034f else 0.028f
                ) * (if (wide) h else dim)
            // tag 行不超過其可用寬度。
            val maxTagW = if (wide) 0.42f * w else 0.86f * w
            // Dividing by the tag block width per em unit caps tagEm so the padded tag line fits
            // maxTagW. For example, with w 1000 the tag is capped at 860, and a tag.width of 484
            // gives a limit of 172.
            tagEm = minOf(tagEm, maxTagW / ((tag.width + 2f * TAG_PAD) / 100f))

            val logoSize = if (wide) 0.46f * h else (if (narrow) 0.42f else 0.3f) * dim
            val stackGap = if (wide) 0.07f * h else 0.05f * dim

            // 各行在 em = 100 時的寬度 (含留白)。
            val wordmarkN = text.latin.width + BrandText.CJK_GAP + text.cjk.width * BrandText.CJK_SCALE + 4f
            val englishN = text.english.width + 2f * EN_PAD
            val tagBlockN = tag.width + 2f * TAG_PAD
            val avail = FONT_SCALE_FIT * w
            // In the wide layout the logo and gap sit on the same row, so they take width from the
            // text. With w 2400 and h 1000: 2160 − 460 − 70 = 1630.
            val maxTextW = if (wide) avail - logoSize - stackGap else avail

            // 最長一行的實際寬度；超出可用寬度時三行字級等比縮小。
            fun blockWidth() = maxOf(wmEm * wordmarkN, maxOf(tagEm * tagBlockN, enEm * englishN)) / 100f
            if (blockWidth() > maxTextW) {
                // All three ems are scaled by one factor, which keeps their ratios. A widest line
                // of 2000 against 1630 gives s 0.815.
                val s = maxTextW / blockWidth()
                wmEm *= s; tagEm *= s; enEm *= s
            }
            val textW = blockWidth()

            // 文字塊高度：wordmark 行、間距、tag 行，再加英文行。
            val wmH = wmEm * 1.42f
            // Offset from the block top to the tag line's bottom: wordmark height 1.42 wmEm, then
            // a 0.2 wmEm gap, then 1.12 tagEm for the tag.
            val tagBottom = tagEm * TAG_HEIGHT + wmH + wmEm * 0.2f
            val textBH = enEm + tagBottom

            val start: Box
            val end: Box
            val textX: Float
            val textY: Float
            if (wide) {
                // 橫向並列：[方塊][文字塊]，整組水平置中，各自垂直置中。
                val groupX = (w - (logoSize + stackGap + textW)) / 2f
                end = Box(groupX, (h - logoSize) / 2f, logoSize)
                textY = (h - textBH) / 2f
                val startS = h * 0.42f
                // The start box is centred on screen, and its size does not depend on logoSize.
                start = Box((w - startS) / 2f, (h - startS) / 2f, startS)
                textX = groupX + logoSize + stackGap
            } else {
                // 直向堆疊：[方塊 / 間距 / 文字塊]，整組置中；窄螢幕再上移 0.03h。
                val stackY = (h - (logoSize + stackGap + textBH)) / 2f -
                    (if (narrow) 0.03f * h else 0f)
                end = Box((w - logoSize) / 2f, stackY, logoSize)
                textX = (w - textW) / 2f
                textY = stackY + logoSize + stackGap
                val startS = dim * (if (narrow) 0.5f else 0.4f)
                start = Box((w - startS) / 2f, (h - startS) / 2f, startS)
            }

            // 寬螢幕各行靠左對齊文字塊，直式各行各自水平置中。
            fun lineLeft(lineWidth: Float) = if (wide) textX else (w - lineWidth) / 2f

            val wordmark = Line(
                x = lineLeft(wordmarkN * wmEm / 100f) + WM_PAD * wmEm / 100f,
                y = textY + ASCENT * wmEm / 100f,
                em = wmEm,
            )
            val tagLine = Line(
                x = lineLeft(tagBlockN * tagEm / 100f) + TAG_PAD * tagEm / 100f,
                y = textY + wmH + wmEm * 0.2f + TAG_ASCENT * tagEm / 100f,
                em = tagEm,
            )
            val english = Line(
                x = lineLeft(englishN * enEm / 100f) + EN_PAD * enEm / 100f,
                y = textY + tagBottom + ASCENT * enEm / 100f,
                em = enEm,
            )

            // logo is passed through unchanged and plays no part in the computed positions.
            return SplashLayout(w, h, u, wide, start, end, logo, TextBlock(wordmark, tagLine, english))
        }
    }
}
