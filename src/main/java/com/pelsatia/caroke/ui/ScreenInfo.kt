/*
 * Holds one screen measurement and formats its aspect ratio and density as display text.
 */
package com.pelsatia.caroke.ui

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.roundToInt

/** 裝置螢幕的量測值集中在這。 */
data class ScreenInfo(
    val widthPx: Int,
    val heightPx: Int,
    val widthDp: Int,
    val heightDp: Int,
    val density: Float,
) {
    /** 長邊/短邊。 */
    val aspectRatio: String
        get() {
            val short = minOf(widthPx, heightPx)
            // A zero or negative short edge would divide by zero, so a dash is shown instead.
            if (short <= 0) return "–"
            // Example: 1080×2400 gives 2400/1080 = 2.22; Locale.ROOT keeps a dot as the decimal
            // separator.
            return String.format(Locale.ROOT, "%.2f", maxOf(widthPx, heightPx).toDouble() / short)
        }

    /** 密度：dpi 依 Android 定義 160×。 */
    val densityText: String
        get() =
            "${BigDecimal(density.toString()).stripTrailingZeros().toPlainString()}（${(density * 160).roundToInt()}dpi）"
}
