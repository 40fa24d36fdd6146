/*
 * Draws the KTV screens' skinned backdrop and category cards, with the look chosen by the skin
 * provided through LocalKtvSkin. KtvCategoryCard reads the skin, its palette and LocalKtvDimens,
 * tracks its own focus, and hands skin, card kind and focus to drawCardBackground, which paints
 * the fill behind all content. Art is then added per skin: NEON a large faint rotated icon, VINYL
 * brass line art from VinylArt, AURORA a round badge centered together with the label. NEON and
 * VINYL share CardLabel at the bottom start corner. Focus changes both the border and the fill
 * brightness.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A static local, so a new skin recomposes the whole subtree below the provider rather than only
 * the readers. Screens without a provider get KtvSkin.DEFAULT.
 */
val LocalKtvSkin = staticCompositionLocalOf { KtvSkin.DEFAULT }

// Brass used to etch the vinyl stickers.
private val KtvVinylBrass = Color(0xFFE2B467)

// ── Backdrop ─────────────────────────────────────────────────────────────
//
// Full-size canvas painted by the current skin's palette; `car` switches to
// the palette's in-vehicle variant.
@Composable
fun KtvBackdrop(modifier: Modifier = Modifier, car: Boolean = false) {
    val palette = LocalKtvSkin.current.palette
    Canvas(modifier.fillMaxSize()) {
        // `this` is the Canvas DrawScope, so the palette paints directly into the full-size area.
        if (car) palette.drawCarBackdrop(this) else palette.drawBackdrop(this)
    }
}

// ── Category card (all three skins) ─────────────────────────────────────
@Composable
fun KtvCategoryCard(label: String, subtitle: String?, icon: ImageVector, kind: CardKind,
                    onClick: () -> Unit, modifier: Modifier = Modifier) {
    val skin = LocalKtvSkin.current
    val p = skin.palette
    val dimens = LocalKtvDimens.current
    // Remembered so the same source survives recomposition. Because it is also passed to the
    // Surface, `focused` tracks the Surface's own focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    // Focus shows a 3dp ring (white on neon); at rest every skin keeps a faint
    // rim so each tile reads as a clear rounded rectangle on the backdrop.
    val border = when {
        // Focus is checked first, so the 3dp ring replaces any skin's resting rim.
        focused -> BorderStroke(3.dp, if (skin == KtvSkin.NEON) Color.White else p.focusEdge)
        // Vinyl's rim uses the palette's blockEdge at 32% alpha. The other skins use white at 16%
        // (AURORA) or 12% (NEON).
        skin == KtvSkin.VINYL -> BorderStroke(1.dp, p.blockEdge.copy(alpha = 0.32f))
        else -> BorderStroke(1.dp, Color.White.copy(alpha = if (skin == KtvSkin.AURORA) 0.16f else 0.12f))
    }

    // The corner is 1.1 times the dimens corner, so a 12dp corner becomes 13.2dp.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(dimens.corner * 1.1f),
        // Our own background in `drawBehind` instead: a near-opaque surface color
        // would kill the bg.
        color = Color.Transparent,
        contentColor = p.cardText,
        border = border,
        interactionSource = interaction,
        modifier = modifier
    ) {
        // BoxWithConstraints exposes maxWidth and maxHeight. The art helpers take this scope so
        // they can size against the card and call align.
        BoxWithConstraints(
            Modifier.fillMaxSize().drawBehind { drawCardBackground(skin, kind, focused) },
        ) {
            // Art is emitted before the label, so the label draws on top of it in the Box.
            when (skin) {
                KtvSkin.NEON -> NeonCardArt(this, icon)
                KtvSkin.VINYL -> VinylCardArt(this, kind)
                KtvSkin.AURORA -> Unit // icon is centered in the content column below
            }
            if (skin == KtvSkin.AURORA) {
                AuroraCardContent(this, label, subtitle, icon, kind)
            } else {
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = dimens.gap * 1.2f, vertical = dimens.gap),
                    verticalArrangement = Arrangement.Top,
                ) { CardLabel(label, subtitle, p) }
            }
        }
    }
}

// The card's own fill; every skin brightens it while the card is focused.
private fun DrawScope.drawCardBackground(skin: KtvSkin, kind: CardKind, focused: Boolean) {
    when (skin) {
        KtvSkin.NEON -> {
            // A diagonal kind gradient runs from the top-left to the bottom-right corner. A white
            // glow then sits at 15% of the width on the top edge, with a radius of 80% of the
            // width. Focus raises the glow alpha from 0.2 to 0.32.
            drawRect(Brush.linearGradient(listOf(kind.light, kind.deep), Offset.Zero, Offset(size.width, size.height)))
            drawRect(Brush.radialGradient(listOf(Color.White.copy(alpha = if (focused) 0.32f else 0.2f), Color.Transparent),
                center = Offset(size.width * 0.15f, 0f), radius = size.width * 0.8f))
        }
        KtvSkin.VINYL -> {
            // Vinyl ignores the kind for its base fill. Focus swaps in a different fixed color
            // pair instead.
            val from = if (focused) Color(0xFF5A3A1C) else Color(0xFF2A201D)
            val to = if (focused) Color(0xFF2A1B10) else Color(0xFF171211)
            drawRect(Brush.linearGradient(listOf(from, to), Offset.Zero, Offset(size.width * 0.6f, size.height)))
            // A faint per-kind glow centered near the top-right corner. Its radius is 70% of the
            // longer side, so it reaches most of the card.
            drawRect(Brush.radialGradient(listOf(kind.light.copy(alpha = 0.16f), Color.Transparent),
                center = Offset(size.width * 0.85f, size.height * 0.2f), radius = maxOf(size.width, size.height) * 0.7f))
        }
        KtvSkin.AURORA -> {
            // Light frosted fill + a soft per-kind bloom so the tile is distinct
            // from the backdrop it floats over.
            val a = if (focused) 0.25f else 0.11f
            // The gradient fades to a third of `a`: at rest 0.11 becomes about 0.037, and when
            // focused 0.25 becomes about 0.083.
            drawRect(
                Brush.linearGradient(
                    listOf(Color.White.copy(alpha = a), Color.White.copy(alpha = a / 3f)),
                    Offset.Zero, Offset(size.width * 0.6f, size.height),
                ),
            )
            // The bloom is centered 30% down. Its radius is 75% of the shorter side, so it stays
            // around the badge area.
            drawRect(
                Brush.radialGradient(
                    listOf(kind.badgeLight.copy(alpha = 0.33f), Color.Transparent),
                    center = Offset(size.width * 0.5f, size.height * 0.3f),
                    radius = minOf(size.width, size.height) * 0.75f,
                ),
            )
        }
    }
}

// Title + optional subtitle, one ellipsized line each.
@Composable
internal fun CardLabel(title: String, subtitle: String?, p: KtvPalette, centered: Boolean = false) {
    val dimens = LocalKtvDimens.current
    val align = if (centered) TextAlign.Center else TextAlign.Start
    // The title is scaled up, a little less on wide-video layouts.
    val titleScale = if (dimens.wideVideo) 1.1f else 1.45f
    Text(title, color = p.cardText, textAlign = align,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = titleStyle().copy(fontSize = dimens.title * titleScale, fontWeight = FontWeight.Black,
            lineHeight = dimens.title * (titleScale + 0.25f)))
    // A null subtitle leaves just the single title line.
    if (subtitle != null) {
        Text(subtitle, color = p.cardSubtext,
            textAlign = align, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = secondaryStyle().copy(fontSize = dimens.secondary * 0.8f, fontWeight = FontWeight.Medium))
    }
}

// Neon: one huge, faint, rotated translucent icon anchored bottom-right on top
// of the card's own gradient, which does the heavy lifting.
@Composable
private fun NeonCardArt(scope: BoxWithConstraintsScope, icon: ImageVector) {
    // The icon edge is 72% of the card width. The offset pushes it past the bottom-right corner by
    // 17% and 20% of that edge: on a 200dp card, a 144dp icon moves about 24.5dp right and 28.8dp
    // down.
    val big = scope.maxWidth * 0.72f
    Icon(icon, contentDescription = null,
        modifier = with(scope) { Modifier.align(Alignment.BottomEnd) }
            .offset(x = big * 0.17f, y = big * 0.2f).size(big)
            .graphicsLayer { rotationZ = -12f; alpha = 0.26f },
        tint = Color.White)
}

// Vinyl: per-kind line art in the top-right corner, stroked in brass
// (paths are authored on a 0..100 grid and scaled to the canvas).
@Composable
private fun VinylCardArt(scope: BoxWithConstraintsScope, kind: CardKind) {
    // Keyed on kind, so the shapes are rebuilt only when the card kind changes.
    val shapes = remember(kind) { VinylArt.of(kind) }
    val dimens = LocalKtvDimens.current
    Canvas(
        with(scope) { Modifier.align(Alignment.TopEnd) }
            .padding(top = scope.maxHeight * 0.06f, end = scope.maxWidth * 0.04f)
            .fillMaxHeight(if (dimens.stacked) 0.62f else 0.5f)
            .aspectRatio(1f),
    ) {
        // The paths use a 0..100 grid, so a 120px canvas gives scale 1.2. The pivot at the origin
        // keeps the art anchored top-left. The 2.4 stroke width is inside the transform, so it
        // scales too, to about 2.9px here.
        val scale = this.size.minDimension / 100f
        withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
            for (s in shapes) {
                val stroke = KtvVinylBrass.copy(alpha = s.alpha)
                // The fill is drawn only when its alpha is positive. It goes under the stroke so
                // the outline stays crisp on top.
                if (s.fill > 0f) {
                    drawPath(s.path, color = KtvVinylBrass.copy(alpha = s.fill), style = Fill)
                }
                drawPath(
                    s.path,
                    color = stroke,
                    style = Stroke(width = 2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

// Aurora: icon in a tinted circular badge, then the label, centered as one group.
@Composable
private fun AuroraCardContent(scope: BoxWithConstraintsScope, title: String, subtitle: String?, icon: ImageVector, kind: CardKind) {
    // The badge is 36% of the shorter card side, and the icon is 52% of the badge: a 150dp side
    // gives a 54dp badge and an icon about 28dp wide.
    val badge = minOf(scope.maxWidth, scope.maxHeight) * 0.36f
    Column(with(scope) { Modifier.fillMaxWidth().align(Alignment.Center) }.padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(badge)
            .drawBehind {
                // Gradient fill + crisp white rim.
                drawCircle(
                    Brush.linearGradient(
                        listOf(kind.badgeLight, kind.badgeDeep),
                        Offset.Zero, Offset(size.width, size.height)),
                )
                // The rim width is given in dp and converted with toPx, so it stays 1dp on any
                // density.
                drawCircle(Color.White.copy(alpha = 0.35f), style = Stroke(width = 1.dp.toPx()))
            },
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, modifier = Modifier.size(badge * 0.52f), tint = Color.White) }
        // Colors come from KtvPalette.AURORA directly, not from the provided skin's palette. This
        // function is only reached for the AURORA skin.
        CardLabel(title, subtitle, KtvPalette.AURORA, centered = true)
    }
}
