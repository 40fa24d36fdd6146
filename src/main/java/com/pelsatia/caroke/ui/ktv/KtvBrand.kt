package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.brand.BrandGlyph
import com.pelsatia.caroke.brand.BrandText

/**
 * Brand marks: the CaRoKe wordmark, the logo icon (the launcher icon's
 * background + foreground) and the composite mark (icon + wordmark) shown
 * in the karaoke chrome and over the video. Skin-aware.
 */

/** Content description stamped on the video logo so it can be located
 *  by tests and accessibility services. */
const val VIDEO_LOGO_DESC = "video-logo"

private const val WORDMARK_TOP = -78f
private const val WORDMARK_UNITS_H = 82f

/** Per-skin wordmark colouring. */
val KtvSkin.wordmark: WordmarkColors
    get() = when (this) {
        KtvSkin.NEON -> WordmarkColors(
            latin = Color.White,
            cjk = Color.White,
            ok = listOf(Color(0xFFFFC24B), Color(0xFFE0457B)),
            glow = Color(0xFFFF4FA3),
        )
        KtvSkin.VINYL -> WordmarkColors(
            latin = Color(0xFFF4E6C8),
            cjk = Color(0xFFF4E6C8),
            ok = listOf(Color(0xFFF7D27A), Color(0xFFD48B2C)),
            glow = null,
        )
        KtvSkin.AURORA -> WordmarkColors(
            latin = Color.White,
            cjk = Color(0xFFEAF7F5),
            ok = listOf(Color(0xFF5BE7D3), Color(0xFF9C82FF)),
            glow = Color(0xFF5BE7D3),
        )
    }

/** Wordmark bbox width in viewBox units (Latin, then a gap, then CJK). */
private fun wordmarkUnitsW(text: BrandText, latinOnly: Boolean): Float {
    if (latinOnly) return text.latin.width
    // Example: Latin width 300 and CJK width 200 give 300 + 22 + 112 = 434 units, so the canvas is
    // 434/82 of its height wide.
    return text.latin.width + 22f + text.cjk.width * 0.56f // space + cjk scale
}

/**
 * The CaRoKe wordmark as Compose vectors, scaled to fit [height].
 * CJK renders at 0.56 scale after a leading space.
 */
@Composable
fun BrandWordmark(
    height: Dp,
    colors: WordmarkColors,
    modifier: Modifier = Modifier,
    latinOnly: Boolean = false,
) {
    val context = LocalContext.current
    // This has no remember key, so the glyphs are loaded once for as long as the call stays in the
    // composition.
    val text = remember {
        // BrandText is loaded once from the bundled assets
        BrandText.load(context)
    }
    // The canvas width comes from the same unit width that the drawing uses, so the aspect ratio
    // tracks the loaded glyphs.
    val unitsW = wordmarkUnitsW(text, latinOnly)
    Canvas(
        modifier.size(
            width = height * (unitsW / WORDMARK_UNITS_H),
            height = height,
        )
    ) {
        // Pixels per viewBox unit. For example, a 41px-tall canvas gives k = 0.5, so every glyph
        // coordinate is halved.
        val k = size.height / WORDMARK_UNITS_H

        // Glow strokes (width, alpha), compensated for the viewBox scale.
        val glow = if (colors.glow != null) {
            // These strokes are drawn inside the k scale, so their widths are divided by k to stay
            // 5dp and 2.5dp on screen at any wordmark height.
            listOf(
                Stroke(width = 5.dp.toPx() / k, join = StrokeJoin.Round) to 0.16f,
                Stroke(width = 2.5.dp.toPx() / k, join = StrokeJoin.Round) to 0.32f,
            )
        } else {
            null
        }

        // The wordmark's fixed viewBox origin is (0, WORDMARK_TOP).
        withTransform({
            scale(k, k, Offset.Zero)
            // This runs after the scale, so the offset is in viewBox units. Glyph y = -78 lands on
            // the canvas top, and the 82-unit box spans y -78 to 4.
            translate(top = -WORDMARK_TOP)
        }) {
            for (g in text.latin.glyphs) drawGlyph(g, colors.latin, colors, glow)
            if (!latinOnly) {
                val cx = text.latin.width + 22f
                withTransform({
                    // Translating before the 0.56 scale keeps cx in full wordmark units. The 22f
                    // gap and the 0.56 factor must match wordmarkUnitsW, or the CJK text is
                    // clipped or leaves a blank tail.
                    translate(left = cx)
                    scale(0.56f, 0.56f, Offset.Zero)
                }) {
                    for (g in text.cjk.glyphs) drawGlyph(g, colors.cjk, colors, glow)
                }
            }
        }
    }
}

private fun DrawScope.drawGlyph(
    glyph: BrandGlyph,
    fill: Color,
    colors: WordmarkColors,
    glow: List<Pair<Stroke, Float>>?,
) {
    // Ink glow: the glyph overdrawn as translucent round-joined strokes.
    if (glow != null && colors.glow != null) {
        // The glow goes down before the fill, so the solid glyph covers the inner half of each
        // stroke.
        glow.forEach { (stroke, a) ->
            drawPath(
                glyph.path,
                colors.glow,
                a,
                stroke,
            )
        }
    }
    // Each letter's gradient spans only its own path bounds, so O and K each run through the full
    // colour list separately.
    if (glyph.char == 'O' || glyph.char == 'K') {
        // The "OK" letters take the skin's horizontal gradient.
        val b = glyph.path.getBounds()
        drawPath(
            glyph.path,
            Brush.horizontalGradient(colors.ok, b.left, b.right),
        )
    } else {
        drawPath(glyph.path, fill)
    }
}

/** The app logo = the launcher icon's background + foreground, drawn
 *  into a rounded square of [size]. */
@Composable
fun BrandIcon(size: Dp, modifier: Modifier = Modifier) {
    // Adaptive-icon ratios: artwork canvas = 108/72 of the visible mask.
    Box(
        modifier = modifier.size(size).clip(RoundedCornerShape(size * 0.24f)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_launcher_background),
            contentDescription = null,
            modifier = Modifier.requiredSize(size * (108f / 72f)),
        )
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.requiredSize(size * (108f / 72f)),
        )
    }
}

/** The composite brand mark, skin-aware, sized to the control bar: the
 *  logo icon + the wordmark. When the dimens ask for a stacked brand,
 *  the icon sits above the wordmark; otherwise they sit side by side. */
@Composable
fun KtvBrandMark(modifier: Modifier = Modifier) {
    val d = LocalKtvDimens.current
    val colors = LocalKtvSkin.current.wordmark
    val name = stringResource(R.string.app_name)
    if (d.brandStacked) {
        Column(
            modifier = modifier
                .fillMaxHeight()
                .semantics { contentDescription = name }
                .padding(horizontal = 2.dp),
            verticalArrangement = Arrangement.spacedBy(
                d.controlBarHeight * 0.06f,
                Alignment.CenterVertically,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandIcon(d.controlBarHeight * 0.50f)
            // Smaller wordmark on the stacked layout.
            BrandWordmark(
                d.controlBarHeight * (if (d.stacked) 0.17f else 0.20f),
                colors,
            )
        }
    } else {
        Row(
            modifier = modifier
                .fillMaxHeight()
                .semantics { contentDescription = name }
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(d.controlBarHeight * 0.16f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandIcon(d.controlBarHeight * 0.64f)
            BrandWordmark(d.controlBarHeight * 0.38f, colors)
        }
    }
}

/** The translucent logo shown over the video (icon + wordmark); nothing
 *  is drawn when the video logo is disabled. */
@Composable
fun KtvVideoLogo(stacked: Boolean, modifier: Modifier = Modifier) {
    // Returning here emits nothing, so the logo takes no layout space when disabled.
    if (!VideoLogo.enabled()) return
    val h = videoLogoHeight(stacked)
    Row(
        modifier = modifier
            .alpha(0.78f)
            .semantics { contentDescription = VIDEO_LOGO_DESC },
        horizontalArrangement = Arrangement.spacedBy(h * 0.35f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is 1.5 times the wordmark height. The clearance calculation relies on this
        // ratio, always using the stacked height, which is the larger of the two.
        BrandIcon(h * 1.5f)
        BrandWordmark(h, LocalKtvSkin.current.wordmark)
    }
}

/** The video logo's wordmark height, derived from the icon dimension. */
@Composable
fun videoLogoHeight(stacked: Boolean): Dp = LocalKtvDimens.current.icon * if (stacked) 0.85f else 0.6f

/** Space to keep clear for the video logo: the icon's height plus a
 *  small gap, or nothing when the logo is disabled. */
@Composable
fun videoLogoClearance(): Dp =
    if (VideoLogo.enabled()) videoLogoHeight(true) * 1.5f + 6.dp else 0.dp
