/*
 * Draws an animated splash frame onto a Compose DrawScope purely from the elapsed time t and a
 * SplashLayout, with a reduced-motion branch that shows only the settled mark. drawSplash turns
 * overlapping time windows into positions, scales and alphas: a large tile starts around 40% of
 * the height, flies into a box that follows the lyric layout, then morphs into the logo box.
 * Inside that box, camera maps the 108-unit art space so the road, handle, dashes, collar, head
 * and scan are all drawn in tile units. No state is kept between calls; each frame is rebuilt from
 * t and beat alone.
 */
package com.pelsatia.caroke.brand

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders one frame at time t (ms). When reduced is set, drawReduced handles the whole frame and
 * this returns early. beat, default 0, adds extra glow (×0.4) and extra scale (×0.04).
 */
internal fun DrawScope.drawSplash(
    t: Float,
    layout: SplashLayout,
    text: SplashText,
    reduced: Boolean,
    beat: Float = 0f,
) {
    if (reduced) {
        drawReduced(t, layout, text)
        return
    }
    val W = layout.width
    val H = layout.height
    val u = layout.u

    // Whole-splash fade.
    val fade = 1f - Ease.outCubic(Ease.progress(t, 3100f, 3550f))
    // The backdrop and the closing vignette share fade, so both are fully gone once t passes 3550.
    drawRect(ArtB.night, alpha = fade)

    // Pixels per art unit for the starting tile. For example, with W=1080 and H=2400, k≈11.68, so
    // the 108-unit tile spans about 1261 px, wider than the screen.
    val k = min(W, H) * 0.2f / 18.5f
    val cx0 = W / 2f
    val cy0 = H * 0.40f
    val start = layout.start
    val end = layout.end
    val logo = layout.logo

    // Centres the tile horizontally and places art y=41 at cy0, which is 40% of the height.
    val tile0 =
        SplashLayout.Box(
            cx0 - 54f * k,
            cy0 - 41f * k,
            108f * k,
        )
    val offscreen = 6f * u
    // Distance in art units from the tile's top edge to 6u below the screen bottom. The road wedge
    // and dashes use it to run off the bottom edge.
    val splitUnits = (offscreen + H - tile0.y) / k
    val widen = W * 0.55f
    val widenUnits = widen / k
    val lyric = Ease.inOutCubic(Ease.progress(t, text.timing.layout.first.toFloat(), text.timing.layout.second.toFloat()))
    val morph = Ease.inOutCubic(Ease.progress(t, 3000f, 3450f))
    // Nested lerps: the box first moves from start to end as lyric advances, then from there to
    // logo as morph runs over 3000–3450.
    val flightX = Ease.lerp(Ease.lerp(start.x, end.x, lyric), logo.x, morph)
    val flightY = Ease.lerp(Ease.lerp(start.y, end.y, lyric), logo.y, morph)
    val flightS = Ease.lerp(Ease.lerp(start.s, end.s, lyric), logo.s, morph)
    val flight = SplashLayout.Box(flightX, flightY, flightS)
    // Before 1000 ms, b equals tile0; by 1350 ms it has fully joined the flight box.
    val flightProgress = Ease.inOutCubic(Ease.progress(t, 1000f, 1350f))
    val b =
        SplashLayout.Box(
            Ease.lerp(tile0.x, flight.x, flightProgress),
            Ease.lerp(tile0.y, flight.y, flightProgress),
            Ease.lerp(tile0.s, flight.s, flightProgress),
        )
    val centre = Offset(b.x + b.s / 2f, b.y + b.s / 2f)

    // The ramp, the two bumps and beat raise the glow, while a full morph subtracts 0.9, so the
    // glow dims as the logo forms.
    val glowStrength =
        Ease.clamp(
            Ease.progress(t, 1100f, 1400f) * 0.6f +
                Ease.bump(t, 1500f, 600f) * 0.3f +
                Ease.bump(t, 2500f, 700f) * 0.5f + beat * 0.4f -
                morph * 0.9f,
        )
    // The diameter comes from end.s rather than b.s, so the glow keeps one size while the tile
    // flies.
    drawGlowB(centre, end.s * 2.6f, glowStrength)

    // Stays at 1 until 3450, then falls to 0 by 3600. Once it reaches 0, the whole tile block
    // below is skipped.
    val tileIn = if (t < 3450f) 1f else 1f - Ease.progress(t, 3450f, 3600f)

    if (tileIn > 0f) {
        val starsFade = 1f - Ease.progress(t, 1000f, 1300f)
        ArtB.stars.forEach { star ->
            val twinkle = starsFade * (0.35f + sin(t / 260f + star.phase) * 0.35f) * Ease.progress(t, 0f, 500f)
            if (twinkle > 0f) {
                drawCircle(
                    ArtB.star,
                    star.r * u * 0.35f,
                    center = Offset(star.x * W, star.y * H),
                    alpha = Ease.clamp(twinkle) * tileIn,
                )
            }
        }

        // Starts at 25% strength and rises to full over 300–1000 ms, all scaled by starsFade.
        val horizonFade = starsFade * (0.25f + 0.75f * Ease.outCubic(Ease.progress(t, 300f, 1000f)))
        if (horizonFade > 0f) {
            // Anchored to tile0's horizon rather than b, so this glow stays fixed on screen while
            // the tile moves.
            drawHorizonGlow(
                Offset(W / 2f, tile0.y + ArtB.HORIZON * k),
                widen,
                H * 0.30f,
                horizonFade * tileIn,
            )
        }

        val bi = Ease.bump(t, 2500f, 380f)
        // The beat adds a soft lift to the scale.
        val scale = bi * 0.05f + 1f + Ease.progress(t, 2700f, 3000f) * 0.01f + 0.04f * beat
        // Inverse of the camera zoom. Multiplying stroke widths by u*ib keeps them the same in
        // pixels at any zoom; for example, zoom 2 gives ib 0.5.
        val ib = 1f / (b.s / 108f * scale)

        val sungShare = SplashTimeline.lyricProgress(text.slots, t)
        // The sun wipe edge moves from x=35 to 73 as lyrics are sung, then settles at WIPE_REST
        // over 3000–3400.
        val headUnits =
            Ease.lerp(35f, 73f, sungShare).let {
                Ease.lerp(it, ArtB.WIPE_REST, Ease.inOutCubic(Ease.progress(t, 3000f, 3400f)))
            }

        // scale is applied about centre, so the beat pulse and the scan bump grow the tile in
        // place.
        camera(centre, b.s / 108f * scale) {
            val clipIn = Ease.inOutCubic(Ease.progress(t, 1050f, 1400f))
            val clipLift = Ease.lerp(-4000f, 0f, clipIn)
            // At clipIn 0 the clip spans -4000 to 4108 with square corners, which clips nothing.
            // At clipIn 1 it closes to the 0–108 tile with radius 30.
            val clipSize = Ease.lerp(108f + 4000f * 2f, 108f, clipIn)
            val clip =
                Path().apply {
                    addRoundRect(
                        RoundRect(
                            left = clipLift,
                            top = clipLift,
                            right = clipLift + clipSize,
                            bottom = clipLift + clipSize,
                            cornerRadius = CornerRadius(Ease.lerp(0f, 30f, clipIn)),
                        ),
                    )
                }
            withTransform({ clipPath(clip, ClipOp.Intersect) }) {
                drawTile(Ease.progress(t, 1100f, 1300f) * tileIn)
                // Velocity lines (fade 1000→1250).
                val halfWidth = 1.6f * widenUnits * Ease.outExpo(Ease.progress(t, 60f, 520f))
                val lines = (1f - Ease.progress(t, 1000f, 1250f)) * (if (t < 60f) 0f else 1f) * tileIn
                if (lines > 0f && halfWidth > 0f) {
                    drawLine(
                        ArtB.brand,
                        Offset(54f - halfWidth, ArtB.HORIZON),
                        Offset(54f + halfWidth, ArtB.HORIZON),
                        strokeWidth = 0.22f * u * ib,
                        alpha = lines,
                    )
                }
                // Handle shape morphs from the road wedge into the handle corners.
                val intro = Ease.outCubic(Ease.progress(t, 0f, 450f))
                // A road wedge: 1.6 units wide at the horizon, opening to ±widenUnits at the
                // off-screen bottom as intro runs over 0–450 ms.
                val expanded =
                    listOf(
                        Offset(53.2f, ArtB.HORIZON),
                        Offset(54.8f, ArtB.HORIZON),
                        Offset(54f + widenUnits * intro, splitUnits),
                        Offset(54f - widenUnits * intro, splitUnits),
                    )
                // Point i blends toward ArtB.handleCorners[i], so handleCorners needs at least
                // four entries.
                val hs =
                    expanded.mapIndexed { i, e ->
                        lerp(e, ArtB.handleCorners[i], flightProgress)
                    }
                // Fades out over 1280–1360, the same window in which hOn fades in, giving a
                // cross-fade into the static handle.
                val hp = (if (t < 20f) 0f else 1f - Ease.progress(t, 1280f, 1360f)) * tileIn
                if (hp > 0f) {
                    val p = Path()
                    p.moveTo(hs[0].x, hs[0].y)
                    hs
                        .drop(1)
                        .forEach { hPoint -> p.lineTo(hPoint.x, hPoint.y) }
                    p.close()
                    // The fill swaps from asphalt to body halfway through the flight, and the
                    // outline fades as the flight completes.
                    drawPath(p, if (flightProgress < 0.5f) ArtB.asphalt else ArtB.body, hp)
                    drawPath(p, ArtB.brand, 0.7f * hp * (1f - flightProgress), style = Stroke(width = 0.2f * u * ib))
                }

                // Lane dashes stream down the road, then settle at 70 + 5i (fade 1150→1300).
                val laneFade = (if (t < 200f) 0f else 1f) * (1f - Ease.progress(t, 1150f, 1300f)) * tileIn
                if (laneFade > 0f) {
                    repeat(ArtB.DASHES) { i ->
                        val p = ((i / ArtB.DASHES.toFloat() + t / 1250f) % 1f + 1f) % 1f
                        // Squaring p makes dashes move slowly near the horizon and fast near the
                        // bottom.
                        val py = (splitUnits - ArtB.HORIZON) * p * p + ArtB.HORIZON
                        val ly = Ease.lerp(py, 70f + i * 5f, flightProgress)
                        val pw = 0.25f + 0.035f * widenUnits * p
                        val lw = Ease.lerp(pw, 1.6f, flightProgress)
                        val lh = Ease.lerp((splitUnits - ArtB.HORIZON) * 0.07f * p, 3f, flightProgress)
                        drawRect(
                            color = ArtB.dash,
                            topLeft = Offset(54f - lw / 2f, ly),
                            size = Size(lw, lh),
                            alpha = laneFade * Ease.clamp(p * 4f),
                        )
                    }
                }
                val hOn = Ease.progress(t, 1280f, 1360f) * tileIn
                if (hOn > 0f) {
                    drawPath(ArtB.handle, ArtB.body, hOn)
                    drawPath(ArtB.lanes, ArtB.lane, hOn)
                }
                val cOn = if (t < 1250f) 0f else Ease.outBack(Ease.progress(t, 1250f, 1450f), 2.4f)
                if (cOn > 0f) {
                    // The horizontal scale takes cOn as is, while the vertical scale reaches 1
                    // sooner (×1.3) and is capped there. Both pivot at art point (54, 63).
                    withTransform({ scale(cOn, min(1f, 1.3f * cOn), Offset(54f, 63f)) }) {
                        drawPath(ArtB.collar, ArtB.brand, tileIn)
                    }
                }

                if (t >= 500f) {
                    val headProgress = Ease.outCubic(Ease.progress(t, 500f, 1000f))
                    // Everything below the horizon is clipped, so the head starts 40 units low and
                    // rises up through the horizon line by 1000 ms.
                    withTransform({ clipRect(-5000f, -5000f, 5000f, ArtB.HORIZON) }) {
                        val pyH = 40f * (1f - headProgress)
                        translate(top = pyH) {
                            drawHead(headUnits, tileIn)
                            val rim = (1f - Ease.progress(t, 1300f, 1600f)) * (0.5f + 0.5f * Ease.bump(t, 1000f, 400f)) * tileIn
                            if (rim > 0f) {
                                drawCircle(
                                    ArtB.rim,
                                    ArtB.HEAD_R,
                                    Offset(ArtB.HEAD_X, ArtB.HEAD_Y),
                                    alpha = rim,
                                    style = Stroke(width = 0.28f * u * ib),
                                )
                            }
                        }
                    }
                }

                // Scan sweep: -20→110 over 2500→2900.
                if (t in 2500f..2910f) {
                    val sp = Ease.inOutCubic(Ease.progress(t, 2500f, 2900f))
                    translate(top = -20f + sp * 130f) {
                        drawRect(ArtB.scan, Offset(-10f, 0f), Size(128f, 14f), tileIn)
                    }
                }
            }
        }
    } // tileIn>0

    // Brand type fades out and rises by 3% of the height over 3000→3300.
    val tf = Ease.progress(t, 3000f, 3300f)
    drawBrandText(t, layout, text, 1f - tf, -tf * H * 0.03f, false)

    // Drawn last, so the vignette darkens the edges over everything else.
    drawVignette(W, H, fade)
}

// Reduced motion: the brand mark at its final form, faded in and out.
private fun DrawScope.drawReduced(
    t: Float,
    layout: SplashLayout,
    text: SplashText,
) {
    // Fade in over 0–250ms, hold, then fade the whole surface out over 900–1200ms.
    val inFade = Ease.progress(t, 0f, 250f)
    // sig = inFade*outFade, so the mark's alpha rises to 1 by 250 ms, holds until 900, and reaches
    // 0 at 1200.
    val outFade = 1f - Ease.progress(t, 900f, 1200f)

    drawRect(ArtB.night, alpha = outFade)
    // Centre of the final end box, which is where the mark sits when motion is reduced.
    val cx = layout.end.x + layout.end.s / 2f
    val cy = layout.end.y + layout.end.s / 2f
    val centre = Offset(cx, cy)
    drawGlowB(centre, layout.end.s * 2.6f, 0.5f * inFade * outFade)

    val sig = inFade * outFade
    if (sig > 0f) {
        // Maps the 108-unit tile onto the end box, with no flight or pulse.
        val k = layout.end.s / 108f
        camera(centre, k) {
            // The static sign at its final, settled form.
            withTransform({ clipPath(ArtB.tile, ClipOp.Intersect) }) {
                drawTile(sig)
                drawPath(ArtB.handle, ArtB.body, sig)
                drawPath(ArtB.lanes, ArtB.lane, sig)
                drawPath(ArtB.collar, ArtB.brand, sig)
                // The head is drawn at its settled wipe, with no lyric-driven sweep.
                drawHead(ArtB.WIPE_REST, sig)
            }
        }
    }

    // Brand text beneath the static mark.
    drawBrandText(t, layout, text, sig, 0f, true)
    // The vignette follows outFade, while the brand text follows sig.
    drawVignette(layout.width, layout.height, outFade)
}

// ── primitives ──────────────────────────────────────────────────────

// Maps the 108-unit tile so that its centre lands on [center], scaled by [zoom].
private inline fun DrawScope.camera(
    center: Offset,
    zoom: Float,
    block: DrawScope.() -> Unit,
) {
    // The order matters: translate to center, scale about the origin, then shift by -54 so art
    // point (54,54) lands on center. With zoom 2, art (0,0) lands at center - 108.
    translate(center.x, center.y) {
        scale(zoom, zoom, Offset.Zero) {
            translate(-54f, -54f) {
                block()
            }
        }
    }
}

/**
 * Blends component by component: k=0 gives a and k=1 gives b.
 */
private fun lerp(
    a: Offset,
    b: Offset,
    k: Float,
): Offset = Offset(Ease.lerp(a.x, b.x, k), Ease.lerp(a.y, b.y, k))

/**
 * Two stacked full-tile rects, both clipped to the tile outline in art units.
 */
private fun DrawScope.drawTile(alpha: Float) {
    if (alpha <= 0f) return
    withTransform({ clipPath(ArtB.tile, ClipOp.Intersect) }) {
        drawRect(ArtB.sky, Offset.Zero, Size(108f, 108f), alpha)
        drawRect(ArtB.skyGlow, Offset.Zero, Size(108f, 108f), alpha)
    }
}

private fun DrawScope.drawHead(
    wipe: Float,
    alpha: Float,
) {
    if (alpha <= 0f) return
    // The wipe value is an art x coordinate. Values of 30 or below show only the dusk base, and 78
    // covers the full 48-unit width.
    withTransform({ clipPath(ArtB.headClip, ClipOp.Intersect) }) {
        // Dusk base, then the sun wiped in up to `wipe`.
        drawRect(ArtB.dusk, Offset(30f, 20f), Size(48f, 42f), alpha)
        if (wipe > 30f) {
            drawRect(ArtB.sun, Offset(30f, 20f), Size(wipe - 30f, 42f), alpha)
        }
    }
}

// Variant B glow: radial stops at 0 / 45% / 70%.
private fun DrawScope.drawGlowB(
    center: Offset,
    d: Float,
    alpha: Float,
) {
    if (alpha <= 0f) return
    val r = d / 2f
    // The gradient radius is r√2 while the circle radius is r, so the 0.70 stop lands at about
    // 0.99r and the glow fades to transparent right at the circle's edge.
    val reach = r * sqrt(2f)
    drawCircle(
        brush =
            Brush.radialGradient(
                colorStops =
                    arrayOf(
                        0f to Color(0x80E0457B),
                        0.45f to Color(0x297A3CC8),
                        0.70f to Color.Transparent,
                    ),
                center = center,
                radius = reach,
            ),
        radius = r,
        center = center,
        alpha = alpha,
    )
}

private fun DrawScope.drawHorizonGlow(
    center: Offset,
    rx: Float,
    ry: Float,
    alpha: Float,
) {
    // Squashes the circle vertically by ry/rx around center to make an ellipse. For example,
    // rx=594 and ry=720 give sy≈1.21, which stretches it instead.
    val sy = ry / rx
    scale(scaleX = 1f, scaleY = sy, pivot = center) {
        drawCircle(
            brush =
                Brush.radialGradient(
                    colorStops =
                        arrayOf(
                            0f to ArtB.brand.copy(alpha = 0.55f),
                            0.5f to Color(0xFFFF7A45).copy(alpha = 0.12f),
                            1f to ArtB.brand.copy(alpha = 0f),
                        ),
                    center = center,
                    radius = rx,
                ),
            radius = rx,
            center = center,
            alpha = alpha,
        )
    }
}

private fun DrawScope.drawVignette(
    w: Float,
    h: Float,
    alpha: Float,
) {
    if (alpha <= 0f) return
    val cx = w / 2f
    val cy = h * 0.45f
    val rx = w * 1.2f
    val ry = h * 0.9f
    // A square of side 2rx is squashed into an rx by ry ellipse. It stays clear out to 55% of the
    // radius, then darkens to 45% black at the rim.
    val sy = ry / rx
    scale(scaleX = 1f, scaleY = sy, pivot = Offset(cx, cy)) {
        drawRect(
            brush =
                Brush.radialGradient(
                    colorStops = arrayOf(0f to Color.Transparent, 0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.45f)),
                    center = Offset(cx, cy),
                    radius = rx,
                ),
            topLeft = Offset(cx - rx, cy - rx),
            size = Size(rx * 2f, rx * 2f),
            alpha = alpha,
        )
    }
}
