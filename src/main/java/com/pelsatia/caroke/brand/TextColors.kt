package com.pelsatia.caroke.brand

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke

/** 開屏文字的顏色與描邊 (描邊寬度為字形單位，em 100)。 */
internal object TextColors {
    val brand = ArtB.brand
    val onDark = ArtB.star
    /** The sun gradient's first stop. */
    val sun0 = Color(0xFFFFD15C)
    val night = ArtB.night
    val muted = Color(0xFFB9B2C8)

    /** Dark outline under each tagline glyph. */
    val baseStroke: DrawStyle = Stroke(width = 8f, join = StrokeJoin.Round)
    /** Thin white edge under the brand fill of a sung glyph. */
    val fillStroke: DrawStyle = Stroke(width = 3f, join = StrokeJoin.Round)
}
