/*
 * Holds the color set and backdrop painter for each KTV theme, and composes a dimmed car-mode
 * background from them. Each palette carries plain colors for blocks, focus, selection and card
 * text, a nested list palette, and a DrawScope lambda that paints the theme's backdrop sized to
 * the current canvas. drawCarBackdrop fills nightBase, then runs that lambda inside an alpha layer
 * so the whole backdrop fades by nightGlow at once. The companion builds three shared presets,
 * NEON, VINYL and AURORA; NEON's backdrop reuses the private equalizer helper and VINYL reads the
 * shared brass color.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * KTV 畫面隨主題變動的配色與佈景繪製。
 */
internal class KtvPalette(
    val base: Color,
    val block: Color, // 區塊/卡片底
    val blockEdge: Color,
    val icon: Color,
    val selected: Color,
    val selectedContent: Color,
    val focus: Color,
    val focusEdge: Color,
    val cardText: Color,
    val cardSubtext: Color,
    val list: KtvListPalette,
    /** Per-theme ambient backdrop. */
    val drawBackdrop: DrawScope.() -> Unit,
    /** 車用模式的底色；[drawCarBackdrop] 先鋪此色再淡入佈景。 */
    val nightBase: Color = CAR_NIGHT_BASE,
    /** 佈景脈絡的淡入強度（0..1）。 */
    val nightGlow: Float = 0.4f,
) {
    /** 車用繪底：先鋪 [nightBase]，再以 [nightGlow] 為透明度疊上本主題佈景。 */
    fun drawCarBackdrop(scope: DrawScope) {
        // The opaque fill gives the faded layer a known color to blend over; where the backdrop is
        // opaque and nightGlow is 0.4, each pixel ends up about 60% nightBase and 40% backdrop.
        scope.drawRect(nightBase)
        // saveLayer is called on the canvas behind the scope, so the layer and restore act on the
        // same surface the scope draws to.
        val canvas = scope.drawContext.canvas
        // The layer covers the full scope size, and its alpha is applied once when the layer is
        // restored, so overlapping gradients, glows and bars are merged first and then faded
        // together, instead of each draw call being faded on its own and showing its overlaps.
        canvas.saveLayer(Rect(Offset.Zero, scope.size), Paint().apply { alpha = nightGlow })
        // drawBackdrop is an extension lambda, so calling it with scope as the receiver makes its
        // size and dp conversions refer to this same scope.
        drawBackdrop(scope)
        // Must pair with the saveLayer above; it composites the faded layer onto the nightBase
        // fill, and later drawing would otherwise land inside the dimmed layer.
        canvas.restore()
    }

    /**
     * Each preset is one shared instance created when the companion initializes, and companion
     * properties initialize in declaration order; CAR_NIGHT_BASE sits above the presets because
     * NEON and AURORA take it through the nightBase default.
     */
    companion object {
        /** 車用模式預設底色 #14121C。 */
        val CAR_NIGHT_BASE = Color(0xFF14121C)

        /** Neon 都會 — 電競紫 / party-car look. */
        val NEON =
            KtvPalette(
                base = Color(0xFF0A0814),
                block = Color.White.copy(alpha = 0.07f),
                blockEdge = Color.White.copy(alpha = 0.11f),
                icon = Color(0xFFFF7AB6),
                selected = Color(0xFF4A2340),
                selectedContent = Color(0xFFE0457B),
                focus = Color(0xFF5A1D36),
                focusEdge = Color(0xFFE0457B),
                cardText = Color.White,
                cardSubtext = Color.White.copy(alpha = 0.85f),
                list =
                    KtvListPalette(
                        Color.White,
                        Color.White.copy(alpha = 0.62f),
                        Color(0xFFE0457B),
                        Color(0xFFFF7AB6),
                        Color(0xFF20D0E0),
                        Color(0xFF8A4DFF),
                        Color(0xFF6FD8CA),
                        Color(0xFF173A39),
                        Color(0xFF0E2726),
                        Color(0xFFFFB648),
                        Color(0xFF3D2A12),
                        Color(0xFF2A1700),
                        Color(0xFF4A3216),
                        Color(0xFFFFC461),
                        listOf(
                            Color(0xFFFF3D8B),
                            Color(0xFFB04DFF),
                            Color(0xFF20D0E0),
                        ),
                        Color(0xFF22172F),
                        Color(0xFF4A1D3A),
                        Color(0xFF303A4B),
                        Color(0xFFFF7AB6),
                        Color.White,
                        Color.White.copy(alpha = 0.62f),
                        Color.White.copy(alpha = 0.28f),
                        Color(0xFF6FD8CA),
                        Color(0xFF20D0E0),
                        Color(0xFF15131D),
                        Color(0xFF06121A),
                        listOf(
                            Color(0xFFFF5FA2),
                            Color(0xFF9B5CFF),
                            Color(0xFFFF8A3D),
                            Color(0xFF22C3D6),
                            Color(0xFFF2B632),
                            Color(0xFF3FD8C4),
                            Color(0xFFFF4D6D),
                            Color(0xFFA07BFF),
                        ),
                    ),
                drawBackdrop = {
                    // 霓虹面板：深紫漸層底 + 左上粉紅光暈 + 右下青色光暈 +
                    // 中右紫色光暈 + 底部等化器柱。
                    drawRect(
                        brush =
                            Brush.verticalGradient(
                                listOf(Color(0xFF120D26), Color(0xFF0A0814)),
                            ),
                    )
                    val max = kotlin.math.max(size.width, size.height)
                    fun glow(
                        color: Color,
                        center: Offset,
                        radius: Float,
                    ) = drawRect(brush = Brush.radialGradient(listOf(color, Color.Transparent), center, radius))
                    glow(Color(0x38FF2D8A), Offset(size.width * 0.08f, 0f), max * 0.5f)
                    glow(Color(0x3020D0E0), Offset(size.width, size.height), max * 0.45f)
                    glow(Color(0x228A4DFF), Offset(size.width * 0.7f, size.height * 0.3f), max * 0.35f)
                    // 底部等化器柱
                    equalizer(scope = this, color = Color.White.copy(alpha = 0.07f))
                },
            )

        /**
         * Must stay above VINYL, which reads it for blockEdge, icon, cardSubtext and list colors,
         * since companion properties initialize top to bottom.
         */
        private val brass = Color(0xFFE2B467)

        /** Vinyl 復古 — 黃銅 disco club. */
        val VINYL =
            KtvPalette(
                base = Color(0xFF0E0A0A),
                block = Color(0xF21D1716),
                blockEdge = brass.copy(alpha = 0.25f),
                icon = brass,
                selected = Color(0xFF5A3D1E),
                selectedContent = Color(0xFFF1C27A),
                focus = Color(0xFF5A3A1C),
                focusEdge = Color(0xFFF1C27A),
                cardText = Color(0xFFF6EAD6),
                cardSubtext = brass,
                list =
                    KtvListPalette(
                        Color(0xFFF6EAD6),
                        Color(0xFFC9A97A),
                        brass,
                        Color(0xFFF1C27A),
                        Color(0xFFD98A5B),
                        Color(0xFF9C2B3E),
                        Color(0xFF8FD6A6),
                        Color(0xFF1F3A2A),
                        Color(0xFF14271C),
                        Color(0xFFFF8A6B),
                        Color(0xFF4A1E1A),
                        Color(0xFF2A0E0A),
                        Color(0xFFF7CDBB),
                        Color(0xFFC0392B),
                        listOf(
                            Color(0xFFF1C27A),
                            Color(0xFFE39A5E),
                            Color(0xFFC4583F),
                        ),
                        Color(0xFFEEDDBA),
                        Color(0xFFF7C873),
                        Color(0xFFDDE7C9),
                        Color(0xFF2A1410),
                        Color(0xFF2A1410),
                        Color(0xFF7A5236),
                        Color(0xFF2A1410).copy(alpha = 0.35f),
                        Color(0xFF1F8A5B),
                        Color(0xFF9C2B3E),
                        Color(0xFF241A17),
                        Color(0xFF2A1410),
                        listOf(
                            Color(0xFFE2B467),
                            Color(0xFFD98A5B),
                            Color(0xFFC4583F),
                            Color(0xFF8FD6A6),
                            Color(0xFFF1C27A),
                            Color(0xFFB86F8A),
                            Color(0xFFE39A5E),
                            Color(0xFF7FB8C9),
                        ),
                    ),
                drawBackdrop = {
                    // 黃銅夜店：暗色漸層底 + 垂直暗槽 + 頂部一道暖黃上照。
                    drawRect(
                        brush =
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF2A0F16),
                                    Color(0xFF160A0D),
                                    Color(0xFF0E0A0A),
                                ),
                            ),
                    )
                    val pitch = 46.dp.toPx() // groove pitch
                    val grooveHalf = 6.dp.toPx()
                    var x = 18.dp.toPx()
                    while (x < size.width) {
                        // Each groove is a full-height dark strip 12dp wide (grooveHalf times
                        // two), with its left edge at x; on a 200dp-wide canvas, grooves start at
                        // 18, 64, 110 and 156dp.
                        drawRect(
                            color = Color.Black.copy(alpha = 0.18f),
                            topLeft = Offset(x, 0f),
                            size = Size(grooveHalf * 2, size.height),
                        )
                        // The loop stops once a groove's start reaches the width, so there are
                        // ceil((width − 18dp) / 46dp) grooves, or none when the width is 18dp or
                        // less; with 200dp that is ceil(3.96) = 4.
                        x += pitch
                    }
                    // 頂部暖黃上照
                    drawRect(
                        brush =
                            Brush.radialGradient(
                                listOf(Color(0x24FFD9A0), Color.Transparent),
                                center = Offset(size.width / 2, -size.height * 0.08f),
                                radius = kotlin.math.max(
                                    size.width * 0.35f,
                                    size.height * 0.55f,
                                ),
                            ),
                    )
                },
                nightBase = Color(0xFF16100F), // 暖炭底
                nightGlow = 0.5f,
            )

        /** Aurora 星空 — night sky. */
        val AURORA =
            KtvPalette(
                base = Color(0xFF0B0E17),
                block = Color.White.copy(alpha = 0.08f),
                blockEdge = Color.White.copy(alpha = 0.16f),
                icon = Color.White,
                selected = Color.White.copy(alpha = 0.22f),
                selectedContent = Color(0xFF7FE9DA),
                focus = Color.White.copy(alpha = 0.26f),
                focusEdge = Color.White.copy(alpha = 0.85f),
                cardText = Color.White,
                cardSubtext = Color.White.copy(alpha = 0.75f),
                list =
                    KtvListPalette(
                        Color.White,
                        Color.White.copy(alpha = 0.66f),
                        Color(0xFF8B6CFF),
                        Color(0xFFB9A6FF),
                        Color(0xFF3FD8C4),
                        Color(0xFFFF5FA2),
                        Color(0xFF7FE9DA),
                        Color(0xFF3FD8C4).copy(alpha = 0.2f),
                        Color(0xFF0E3431),
                        Color(0xFFFFB46B),
                        Color(0xFFFF9E5C).copy(alpha = 0.24f),
                        Color(0xFF3A1E06),
                        Color(0xFFFF9E5C).copy(alpha = 0.3f),
                        Color(0xFFFFC98A),
                        listOf(
                            Color(0xFF3FD8C4),
                            Color(0xFF8B6CFF),
                            Color(0xFFFF5FA2),
                        ),
                        Color.White.copy(alpha = 0.12f),
                        Color.White.copy(alpha = 0.3f),
                        Color(0xFF7FE9DA).copy(alpha = 0.22f),
                        Color.White,
                        Color.White,
                        Color.White.copy(alpha = 0.7f),
                        Color.White.copy(alpha = 0.4f),
                        Color(0xFF7FE9DA),
                        Color(0xFF3FD8C4),
                        Color(0xFF1A1F2E),
                        Color(0xFF0B0B10),
                        listOf(
                            Color(0xFF3FD8C4),
                            Color(0xFF8B6CFF),
                            Color(0xFFFF5FA2),
                            Color(0xFF7FE9DA),
                            Color(0xFFB9A6FF),
                            Color(0xFFFF8FC0),
                            Color(0xFF5FB8FF),
                            Color(0xFFFFD25C),
                        ),
                    ),
                drawBackdrop = {
                    fun glow(
                        color: Color,
                        center: Offset,
                        radius: Float,
                    ) = drawRect(brush = Brush.radialGradient(listOf(color, Color.Transparent), center, radius))
                    // 暗夜空底
                    drawRect(
                        color = Color(0xFF0B0E17),
                    )
                    val max = kotlin.math.max(size.width, size.height)
                    // 三道北極光光暈
                    glow(
                        Color(0x553FD8C4),
                        Offset(size.width * 0.15f, size.height * 0.2f),
                        max * 0.45f,
                    )
                    glow(
                        Color(0x558B6CFF),
                        Offset(size.width * 0.85f, size.height * 0.25f),
                        max * 0.42f,
                    )
                    glow(
                        Color(0x44FF5FA2),
                        Offset(size.width * 0.55f, size.height * 0.95f),
                        max * 0.5f,
                    )
                },
            )

        // 底部一排等化器柱，高度依索引以正弦決定（不隨機）。
        private fun equalizer(
            scope: DrawScope,
            color: Color,
        ) {
            // apply makes the passed scope the receiver, so size and toPx below refer to the
            // canvas of the backdrop that called this helper.
            scope.apply {
                // Bars start every 14dp; with 3dp-wide bars, this leaves an 11dp gap between
                // neighbors.
                val step = 14.dp.toPx()
                // Each bar is 3dp wide, so with the 14dp step above, bars never touch.
                val barW = 3.dp.toPx()
                // floor is the height of the tallest possible bar, 22% of the canvas height; a
                // 500px-tall canvas gives 110px.
                val floor = size.height * 0.22f
                // One gradient spans only the bottom band, from the top of floor down to the
                // bottom edge, going from transparent to color; every bar shares it, so a shorter
                // bar shows only the denser lower part and looks fainter.
                val grad = Brush.verticalGradient(listOf(Color.Transparent, color), size.height - floor, size.height)
                // x is the left edge of the current bar.
                var x = 0f
                // i is the bar index that feeds the sine pattern, so bar heights depend only on
                // position, never on time or chance.
                var i = 0
                // Bars are drawn while their left edge is inside the width, giving ceil(width /
                // 14dp) bars; a zero-width canvas draws none.
                while (x < size.width) {
                    // Two sines weighted 0.6 and 0.4 keep |wave| at or below 1 and make an uneven
                    // but repeatable skyline; for i = 0, wave = 0 + sin(1.0) × 0.4 ≈ 0.337.
                    val wave = kotlin.math.sin(i * 0.37f) * 0.6f + kotlin.math.sin(i * 0.11f + 1.0f) * 0.4f
                    // Heights range from 35% of floor up to floor, and coerceAtMost caps float
                    // rounding at 1; for i = 0, 0.35 + 0.65 × 0.337 ≈ 0.569, which is about 62.6px
                    // when floor is 110px.
                    val h = (0.35f + 0.65f * kotlin.math.abs(wave)).coerceAtMost(1f) * floor
                    // The top edge is height − h, so every bar stands on the bottom edge and grows
                    // upward into the gradient band.
                    drawRect(brush = grad, topLeft = Offset(x, size.height - h), size = Size(barW, h))
                    // This moves to the next bar's slot; the step is fixed, so the spacing does
                    // not depend on the bar's height.
                    x += step
                    // The index advances together with x, so bar i always sits at i × 14dp.
                    i++
                }
            }
        }
    }
}
