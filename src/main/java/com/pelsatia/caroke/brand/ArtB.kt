/*
 * Holds the brand mark's shapes, palette and brushes, all in one 108-unit square with y growing
 * downward, so drawing code can scale once and reuse them. Each path is parsed from SVG path data
 * once, when the object is first used. The sun gradient runs from the head disc's top (HEAD_Y −
 * HEAD_R = 22.5) to HORIZON (59.5), which matches the vertical extent of headClip. The star list
 * comes from a fixed seed, so it is the same on every run.
 */
package com.pelsatia.caroke.brand

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * The brand mark's geometry, palette and brushes, in the mark's 108×108 coordinates (y-down).
 */
object ArtB {
    /**
     * Each call parses a fresh Path from SVG path data.
     */
    private fun path(d: String) = PathParser().parsePathString(d).toPath()

    // ── geometry (mark units, y-down) ──
    /** rounded tile: 108×108, corner radius 30. */
    val tile: Path = Path().apply { addRoundRect(RoundRect(0f, 0f, 108f, 108f, CornerRadius(30f))) }
    /** the head disc, cut into horizontal bands. */
    val headClip: Path = path("M53.81,22.5 H54.19 A18.5,18.5 0 0,1 72.32,43.6 H35.68 A18.5,18.5 0 0,1 53.81,22.5 Z M35.94,45 H72.06 A18.5,18.5 0 0,1 71.28,47.6 H36.72 A18.5,18.5 0 0,1 35.94,45 Z M37.52,49.4 H70.48 A18.5,18.5 0 0,1 69.3,51.4 H38.7 A18.5,18.5 0 0,1 37.52,49.4 Z M40.45,53.6 H67.55 A18.5,18.5 0 0,1 66.09,55 H41.91 A18.5,18.5 0 0,1 40.45,53.6 Z M45.83,57.6 H62.17 A18.5,18.5 0 0,1 54.19,59.5 H53.81 A18.5,18.5 0 0,1 45.83,57.6 Z")
    val handle: Path = path("M47.4,66.6 H60.6 L57.8,98 Q57.8,101 54,101 Q50.2,101 50.2,98 Z")
    /** the three lane dashes on the handle. */
    val lanes: Path = path("M53.1,70.5 H54.9 V75.5 H53.1 Z M53.1,80 H54.9 V85 H53.1 Z M53.1,89.5 H54.9 V94.5 H53.1 Z")
    val collar: Path = path("M47.2,59.4 H60.8 Q62.4,59.4 62.4,61 V66.6 H45.6 V61 Q45.6,59.4 47.2,59.4 Z")

    /**
     * Equals HEAD_Y + HEAD_R (41 + 18.5), so the horizon sits exactly on the disc's bottom.
     */
    const val HORIZON = 59.5f            // horizon line: bottom edge of the head disc
    const val HEAD_X = 54f; const val HEAD_Y = 41f; const val HEAD_R = 18.5f
    const val DASHES = 5
    const val WIPE_REST = HORIZON

    /** corners of the handle. */
    val handleCorners = listOf(Offset(47.4f, 66.6f), Offset(60.6f, 66.6f), Offset(57.8f, 99f), Offset(50.2f, 99f))

    // ── palette ──
    val brand = Color(0xFFE0457B)
    val night = Color(0xFF14121C); val dusk = Color(0xFF4F3970)
    val rim = Color(0xFFFF9A6B)
    val body = Color(0xFFFFF7F2); val star = Color(0xFFF2EEF7)
    val lane = Color(0xFF2A1C3D); val asphalt = Color(0xFF241B38)
    val dash = Color(0xFFFFC24B)

    // ── gradients ──
    val sky: Brush =
        Brush.verticalGradient(colorStops = *arrayOf(0f to Color(0xFF2E1A47), 1f to night),
            startY = 0f, endY = 108f)
    val skyGlow: Brush =
        Brush.radialGradient(colorStops = *arrayOf(0f to brand.copy(alpha = .42f), 1f to brand.copy(alpha = 0f)),
            center = Offset(54f, 52f), radius = 46f)
    val sun: Brush =
        Brush.verticalGradient(
            colorStops = *arrayOf(0f to Color(0xFFFFD15C), .55f to Color(0xFFFF7A45), 1f to brand),
            startY = HEAD_Y - HEAD_R, endY = HORIZON)
    /**
     * No startY or endY is set, so it stretches over whatever it fills: transparent at both ends
     * and half-white in the middle.
     */
    val scan: Brush =
        Brush.verticalGradient(colorStops = *arrayOf(0f to Color.White.copy(alpha = 0f),
            .5f to Color.White.copy(alpha = .5f), 1f to Color.White.copy(alpha = 0f)))

    class Star(val x: Float, val y: Float, val r: Float, val phase: Float)
    /** deterministic stars for the night sky, from a seeded Park–Miller generator. */
    val stars: List<Star> = run {
        // s is a Long, so s × 16807 cannot overflow before the modulo. The first step gives 7 ×
        // 16807 = 117649, so rnd() ≈ 0.0000548; results stay between 0 and 1.
        var s = 7L; fun rnd() = run { s = s * 16807 % 2147483647; s / 2147483647f }
        // Each star uses four draws in a fixed order: x, y, r, then phase. This gives x in 0..1, y
        // in 0..0.55, r in 0.4..1.5 and phase in 0..6. Reordering the draws changes every star.
        List(42) { Star(rnd(), rnd() * .55f, rnd() * 1.1f + .4f, rnd() * 6f) }
    }
}
