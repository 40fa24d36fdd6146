/*
 * Draws an animated splash title onto a Compose DrawScope: a Latin wordmark, a scaled CJK run, a
 * karaoke-style tagline and an English subtitle, each timed against scene time t. SplashText
 * carries the glyph runs, per-glyph tagline slots and line timings, while SplashLayout says where
 * each line sits and how it is scaled. The private line helper moves the canvas into each line's
 * local coordinates before its glyphs are drawn.
 */
package com.pelsatia.caroke.brand

import android.graphics.BlurMaskFilter
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint as ComposePaint
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.max

/**
 * 一次開屏要畫的文字：品牌字形 [glyphs]、標語字形 [tag] 與其逐字時間 [slots]、強調字 [emphasis]
 * 與各行出場時間 [timing]。
 */
class SplashText internal constructor(
    glyphs: BrandText,
    val tag: GlyphRun,
    slots: List<LyricSlot>,
    val emphasis: Set<Int>,
    timing: Timing,
) {
    val glyphs: BrandText = glyphs

    /** One slot per glyph of [tag]; glyph i is sung in slot i. */
    internal val slots: List<LyricSlot> = slots
    val timing: Timing = timing

    /** 各行出場時間 (場景毫秒)：latin/cjk 為第一個字的起點，其餘為起訖。 */
    data class Timing(
        val latin: Int,
        val cjk: Int,
        val tagShow: Pair<Int, Int>,
        val english: Pair<Int, Int>,
        val layout: Pair<Int, Int>,
    )
}

/**
 * Shared by every tagline glow draw; its maskFilter and alpha are overwritten just before each
 * use.
 */
private val glowPaint = ComposePaint().asFrameworkPaint().apply {
    isAntiAlias = true
    style = android.graphics.Paint.Style.FILL_AND_STROKE
    strokeWidth = 5f
    strokeJoin = android.graphics.Paint.Join.ROUND
    color = TextColors.brand.copy(alpha = 0.6f).toArgb()
}

/**
 * With reduced set, every progress value is forced to 1 and tagline lift to 0, so the finished
 * still frame is drawn.
 */
fun DrawScope.drawBrandText(
    t: Float,
    layout: SplashLayout,
    text: SplashText,
    alpha: Float,
    dy: Float,
    reduced: Boolean,
) {
    if (alpha <= 0f) return
    val content = layout.text
    val timing = text.timing
    translate(top = dy) {
        line(content.wordmark) {
            text.glyphs.latin.glyphs.forEachIndexed { i, glyph ->
                val p = if (reduced) 1f else Ease.outCubic(Ease.progress(t, timing.latin + i * 35f, timing.latin + i * 35f + 360f))
                translate(top = (1f - p) * 35f) {
                    drawPath(glyph.path, TextColors.onDark, alpha = p * alpha)
                }
            }
            // The CJK run starts after the Latin width plus a gap and is scaled about its own
            // origin.
            val cjkShift = text.glyphs.latin.width + BrandText.CJK_GAP
            translate(left = cjkShift) {
                scale(BrandText.CJK_SCALE, BrandText.CJK_SCALE, pivot = Offset.Zero) {
                    text.glyphs.cjk.glyphs.forEachIndexed { i, glyph ->
                        val p = if (reduced) 1f else Ease.outCubic(Ease.progress(t, timing.cjk + i * 45f, timing.cjk + i * 45f + 340f))
                        translate(top = (1f - p) * 40f) {
                            // Only O and K get the gradient, which spans that glyph's own
                            // horizontal bounds.
                            if (glyph.char == 'O' || glyph.char == 'K') {
                                drawPath(
                                    glyph.path,
                                    brush = Brush.horizontalGradient(colors = listOf(TextColors.sun0, TextColors.brand), startX = glyph.path.getBounds().left, endX = glyph.path.getBounds().right),
                                    alpha = p * alpha,
                                )
                            } else {
                                drawPath(glyph.path, TextColors.onDark, alpha = p * alpha)
                            }
                        }
                    }
                }
            }
        }

        val tagProgress = if (reduced) 1f else Ease.outCubic(Ease.progress(t, timing.tagShow.first.toFloat(), timing.tagShow.second.toFloat()))
        // Glow blur radius grows with the layout unit, never below 0.5
        val glowRadius = max(0.5f, ((layout.u / 2) - 0.5f) / 0.57735f)
        // Divided by the tag line's scale because line() has already scaled the canvas.
        val tagBlur = glowRadius / content.tag.scale
        line(content.tag) {
            translate(top = (1f - tagProgress) * 25f) {
                text.tag.glyphs.forEachIndexed { i, glyph ->
                    val slot = text.slots[i]
                    val reveal = if (reduced) 1f else Ease.progress(t, slot.start.toFloat(), slot.end.toFloat())
                    val lift = if (reduced) {
                        0f
                    } else {
                        // The last glyph gets a larger, longer bump, and emphasised indices add
                        // more; if each bump reads 1, an emphasised last glyph scales to 1.26.
                        val baseLift = if (i != text.tag.glyphs.lastIndex) {
                            0.06f * Ease.bump(t, slot.start.toFloat(), 260f)
                        } else {
                            0.16f * Ease.bump(t, slot.start.toFloat(), 420f)
                        }
                        val emphasisLift = if (i in text.emphasis) 0.10f * Ease.bump(t, slot.start.toFloat(), 380f) else 0f
                        baseLift + emphasisLift
                    }
                    val pivotX = glyph.x + glyph.advance / 2f
                    scale(1f + lift, 1f + lift, pivot = Offset(pivotX, -38f)) {
                        drawPath(glyph.path, TextColors.night, alpha = alpha * tagProgress, style = TextColors.baseStroke)
                        drawPath(glyph.path, TextColors.onDark, alpha = alpha * tagProgress)
                        if (reveal > 0f) {
                            // Highlight sweeps left to right as the slot is sung
                            clipRect(left = glyph.x - 4f, top = -100f, right = glyph.x - 4f + (glyph.advance + 8f) * reveal, bottom = 30f, clipOp = ClipOp.Intersect) {
                                drawIntoCanvas { canvas ->
                                    glowPaint.maskFilter = BlurMaskFilter(tagBlur, BlurMaskFilter.Blur.NORMAL)
                                    // Paint alpha runs 0 to 255; at full combined alpha this gives
                                    // 153.
                                    glowPaint.alpha = (153 * (alpha * tagProgress)).toInt()
                                    canvas.nativeCanvas.drawPath(glyph.path.asAndroidPath(), glowPaint)
                                }
                                drawPath(glyph.path, Color.White, alpha = alpha * tagProgress, style = TextColors.fillStroke)
                                drawPath(glyph.path, TextColors.brand, alpha = alpha * tagProgress)
                            }
                        }
                    }
                }
            }
        }

        val englishReveal = if (reduced) 1f else Ease.outCubic(Ease.progress(t, timing.english.first.toFloat(), timing.english.second.toFloat()))
        if (englishReveal > 0f) {
            line(content.english) {
                text.glyphs.english.glyphs.forEach { glyph ->
                    val offset = glyph.x * 0.25f * (1f - englishReveal)
                    translate(left = offset) {
                        drawPath(glyph.path, TextColors.muted, alpha = alpha * englishReveal)
                    }
                }
            }
        }
    }
}

/**
 * Translates first and then scales about that point, so block draws in line-local units.
 */
private inline fun DrawScope.line(
    line: SplashLayout.Line,
    block: DrawScope.() -> Unit,
) {
    translate(line.x, line.y) {
        scale(line.scale, line.scale, Offset.Zero, block)
    }
}
