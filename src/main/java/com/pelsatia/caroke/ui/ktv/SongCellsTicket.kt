/*
 * Draws the ticket-skin list cells in Compose: a song row split into a focusable song panel and
 * one stub per action, a tilted circular stamp that shows a row's queue mark, and a playlist tile
 * with a drawn cassette. TicketSongRow reads dimensions and palette from composition locals and
 * picks the paper colour from focus, singing and queued state. It places TicketStamp when a mark
 * is present and hands each action to TicketStub through ActionSlots. The stamp's landing motion
 * runs only when a row that was shown unmarked gains a mark; this is tracked by state keyed on the
 * song id and written back in SideEffect after each composition. TicketPlaylistTile passes its
 * drawing to a private class that is invoked inside BoxWithConstraints, so the cassette can be
 * sized from the space available.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.Song

// Ticket skin cells: the song row with its perforated action stubs, the rubber queue stamp and
// the playlist tile.

private val NOTCH = 11.dp

/** Ticket song row: the song panel takes the remaining width, followed by one perforated stub per
 *  action. The panel's stub-side edge is cut for the notch only when there are actions. */
@Composable
fun TicketSongRow(
    song: Song,
    mark: QueueMark?,
    onClick: (() -> Unit)?,
    actions: List<SongAction?>,
    modifier: Modifier,
    pickModifier: Modifier,
) {
    val d = LocalKtvDimens.current
    val list = LocalKtvSkin.current.palette.list
    val u = listUnit()
    // The same scaled notch is passed to the panel's shape and to every stub, so the cut edges of
    // neighbouring cells line up.
    val notch = NOTCH * u
    // The stamp only lands with motion when a mark appears on a row already shown unmarked.
    val wasMarked = remember(song.id) { mutableStateOf(mark != null) }
    // Example: mark goes from null to Queued. In that composition wasMarked is still false, so
    // stampIn is true. SideEffect then stores true, and stampIn is false on later recompositions.
    val stampIn = mark != null && !wasMarked.value
    // SideEffect runs only after a composition succeeds, so the flag keeps the previous frame's
    // state while stampIn is being computed.
    SideEffect { wasMarked.value = mark != null }
    val singing = mark == QueueMark.Singing
    Row(modifier) {
        FocusCell(
            onClick = onClick,
            modifier = pickModifier.weight(1f).fillMaxHeight(),
            shape = rememberTicketShape(d.corner, notch, false, actions.isNotEmpty()),
            focusDraw = { _, outline ->
                if (singing) glow(outline, list.singing.copy(alpha = 0.55f), 7.dp)
            },
            background = { focused, outline ->
                drawRect(
                    when {
                        // Branch order sets priority: focus overrides singing, and singing
                        // overrides a plain queued mark.
                        focused -> list.paperFocus
                        singing -> list.paperSinging
                        mark != null -> list.paperQueued
                        else -> list.paper
                    },
                )
                if (singing) {
                    // The glow is centred 86% across the panel, toward the trailing end where the
                    // stamp sits, and reaches 42% of the width. It is weaker while focused (0.3
                    // instead of 0.45 alpha) because it sits on the focus paper.
                    drawRect(
                        Brush.radialGradient(
                            listOf(
                                list.singing.copy(alpha = if (focused) 0.3f else 0.45f),
                                Color.Transparent,
                            ),
                            center = Offset(size.width * 0.86f, size.height * 0.5f),
                            radius = size.width * 0.42f,
                        ),
                    )
                    // This edge is drawn before the focus inner border, so the focus border paints
                    // over it.
                    edge(outline, list.singingStamp.copy(alpha = 0.6f), 1.5.dp)
                }
                if (focused) innerBorder(outline, list.paperFocusEdge, 3.dp)
            },
        ) { _ ->
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The stamp is 74% of the row height, clamped to 66–110dp. A 100dp row gives 74dp,
                // while an 80dp row gives 59.2dp, which is raised to 66dp. The singing size below
                // is 82%, clamped to 72–122dp, so 100dp gives 82dp.
                val stampSize = (maxHeight * 0.74f).coerceIn(66.dp, 110.dp)
                val singStampSize = (maxHeight * 0.82f).coerceIn(72.dp, 122.dp)
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp * u),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            song.title,
                            color = if (singing) list.singing else list.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = buttonStyle().copy(fontWeight = FontWeight.Bold),
                        )
                        // An empty singer is shown as an em dash, keeping the second line's
                        // height.
                        Text(
                            song.singer.ifEmpty { "—" },
                            color = list.inkSub,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = secondaryStyle(),
                        )
                    }
                    if (mark != null) {
                        // The gap before the stamp reuses the corner radius from the dimensions.
                        Spacer(Modifier.width(d.corner))
                        TicketStamp(mark, if (singing) singStampSize else stampSize, stampIn)
                    }
                }
            }
        }
        // hasNext is false only for the last index. This matches the panel, which passes
        // actions.isNotEmpty() in the same argument position of rememberTicketShape.
        ActionSlots(actions) { i, action, slotMod ->
            TicketStub(action, slotMod, notch, hasNext = i < actions.lastIndex)
        }
    }
}

/** The rubber stamp on a marked row: tilted -12°, it thumps in from 1.8x scale with an
 *  overshooting ease when [animate] is set, and a singing stamp breathes an accent halo. */
@Composable
private fun TicketStamp(mark: QueueMark, stampSize: Dp, animate: Boolean) {
    val list = LocalKtvSkin.current.palette.list
    // The parameter is shadowed, so the stamp animates only when the caller asks and
    // rememberAnimationsEnabled() is also true.
    val animate = rememberAnimationsEnabled() && animate
    // A static stamp starts at 1, which means scale 1 and full alpha with no motion. An animated
    // stamp starts at 0, which means 1.8x scale and transparent.
    val land = remember { Animatable(if (animate) 0f else 1f) }
    // Keyed on Unit, this runs once each time the stamp enters composition. Later changes to
    // animate, such as stampIn turning false on the next frame, do not restart or cancel it.
    LaunchedEffect(Unit) {
        // The second control point's y of 1.6 lets the value pass 1 before settling. At t = 1.1
        // the scale would be 0.92, and alpha is clamped so it never goes above 1.
        if (animate) land.animateTo(1f, tween(350, easing = CubicBezierEasing(0.2f, 1.6f, 0.4f, 1f)))
    }
    val singing = mark == QueueMark.Singing
    val ink = if (singing) list.singingStamp else list.stamp
    // The halo only breathes while singing and with animations enabled.
    val breath = if (singing && rememberAnimationsEnabled()) {
        // The halo alpha factor swings between 0.35 and 0.85 over 1400ms and reverses each cycle.
        rememberInfiniteTransition(label = "halo").animateFloat(
            initialValue = 0.35f,
            targetValue = 0.85f,
            animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
            label = "halo",
        )
    } else {
        // Without the transition, the halo below falls back to a fixed factor of 0.6.
        null
    }
    Box(
        Modifier
            .size(stampSize)
            .drawBehind {
                // Soft accent halo behind the singing stamp.
                if (singing) {
                    // The halo is drawn before graphicsLayer in the modifier chain, so it is
                    // neither rotated nor scaled by the landing. Its radius of 1.35 r reaches
                    // beyond the stamp box.
                    val r = size.minDimension / 2f
                    // The gradient centre alpha is 0.55 × a, so with animation it ranges from
                    // about 0.19 to 0.47.
                    val a = breath?.value ?: 0.6f
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(list.singing.copy(alpha = 0.55f * a), list.singing.copy(alpha = 0f)),
                            radius = r * 1.35f,
                        ),
                        radius = r * 1.35f,
                    )
                }
            }
            .graphicsLayer {
                // Rotation, scale and alpha apply only to the ring drawing and content after this
                // layer.
                rotationZ = -12f
                val t = land.value
                // Scale is 1.8 − 0.8t: 1.8 at t = 0 and 1.0 at t = 1.
                scaleX = 1.8f - 0.8f * t
                scaleY = 1.8f - 0.8f * t
                alpha = t.coerceIn(0f, 1f)
            }
            .drawBehind {
                // s is the ring stroke width, 1.2dp in pixels.
                val r = size.minDimension / 2f
                val s = 1.2.dp.toPx()
                // A faint disc fills the whole stamp, darker for singing (0.16) than for queued
                // (0.1).
                drawCircle(ink.copy(alpha = if (singing) 0.16f else 0.1f), radius = r)
                // The outer ring is inset by half its stroke so the whole stroke stays inside the
                // box.
                drawCircle(ink, radius = r - s / 2f, style = Stroke(width = s))
                // The inner ring sits 3.2 strokes in from the edge, leaving a gap of about two
                // stroke widths between the rings.
                drawCircle(ink, radius = r - 3.2f * s, style = Stroke(width = s))
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Used for both the font size and the line height of the queued label.
            val queuedSize = (stampSize * 0.16f).asSp()
            when (mark) {
                QueueMark.Singing -> {
                    // The singing stamp shows a note icon above its label instead of a queue
                    // position.
                    Icon(KtvIcons.musicNote, null, Modifier.size(stampSize * 0.26f), tint = ink)
                    Text(
                        stringResource(R.string.ktv_mark_singing),
                        color = ink,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = (stampSize * 0.21f).asSp(),
                            fontWeight = FontWeight.Black,
                            lineHeight = (stampSize * 0.25f).asSp(),
                        ),
                    )
                }
                is QueueMark.Queued -> {
                    Text(
                        stringResource(R.string.ticket_stamp_queued),
                        color = ink,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = queuedSize,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.2.em,
                            lineHeight = queuedSize * 1.1f,
                        ),
                    )
                }
            }
            // A second pass adds a line under the label. Only a queued mark contributes one, its
            // position.
            when (mark) {
                QueueMark.Singing -> Unit
                is QueueMark.Queued -> {
                    Text(
                        ordinalText(
                            mark.position,
                            (stampSize * 0.24f).asSp(),
                            (stampSize * (if (mark.position <= 9) 0.34f else 0.26f)).asSp(),
                            true,
                        ),
                        color = ink,
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(
                            fontWeight = FontWeight.Black,
                            lineHeight = (stampSize * 0.36f).asSp(),
                        ),
                    )
                }
            }
        }
    }
}

/** One perforated action stub. A disabled action is dimmed and ignores clicks. */
@Composable
private fun TicketStub(action: SongAction, modifier: Modifier, notch: Dp, hasNext: Boolean) {
    // The notch comes from the caller, so the stub's cut matches the song panel in the same row.
    val d = LocalKtvDimens.current
    val list = LocalKtvSkin.current.palette.list
    // A handler is always passed. A disabled action only makes it do nothing, while the song panel
    // may receive null.
    FocusCell(
        onClick = {
            if (action.enabled) action.onClick()
        },
        modifier = modifier.alpha(if (action.enabled) 1f else KtvColors.dim),
        shape = rememberTicketShape(d.corner, notch, true, hasNext),
        background = { focused, outline ->
            drawRect(if (focused) list.paperFocus else list.paper)
            // Dashed perforation along the stub's leading edge, kept clear of the notches.
            val inset = notch.toPx() + 3.dp.toPx()
            val x = 1.25.dp.toPx()
            drawLine(
                list.perforation,
                Offset(x, inset),
                Offset(x, size.height - inset),
                strokeWidth = 2.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
            )
            if (focused) innerBorder(outline, list.paperFocusEdge, 3.dp)
        },
    ) { _ ->
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The icon is 95% of the shared icon dimension and tinted with the stub colour instead
            // of ink.
            Icon(action.icon, null, Modifier.size(d.icon * 0.95f), tint = list.stubIcon)
            Text(
                action.label,
                color = list.ink,
                softWrap = false,
                maxLines = 1,
                style = buttonStyle().copy(fontWeight = FontWeight.Bold),
            )
            val hint = action.hint
            if (hint != null) {
                // The optional hint uses 55% of the secondary font size with a 1.2x line height,
                // keeping it below the label in weight.
                val hintSize = secondaryStyle().fontSize * 0.55f
                Text(
                    hint,
                    color = list.inkSub,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = hintSize,
                        letterSpacing = 0.05.em,
                        lineHeight = hintSize * 1.2f,
                    ),
                )
            }
        }
    }
}

/** Playlist tile in the ticket skin, tinted by its position in the list. */
@Composable
fun TicketPlaylistTile(
    playlist: Playlist,
    name: String,
    index: Int,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val d = LocalKtvDimens.current
    val palette = LocalKtvSkin.current.palette
    val list = palette.list
    // The tint chosen from the index is used only by the cassette drawing. The tile background
    // stays plain paper or focus paper.
    val tint = list.tile(index)
    val u = listUnit()
    FocusCell(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(d.corner),
        background = { focused, outline ->
            drawRect(if (focused) list.paperFocus else list.paper)
            if (focused) innerBorder(outline, list.paperFocusEdge, 3.dp)
        },
    ) { _ ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The content object is rebuilt on each composition and invoked with the
            // BoxWithConstraints scope so it can read maxWidth and maxHeight.
            TicketPlaylistBoxContent(u, palette, tint, list, name, playlist).invoke(this)
        }
    }
}

// 卡帶 看板：一卷老卡帶（磁帶+捲輪）＋歌單名＋「A 面 N 首」
private class TicketPlaylistBoxContent(
    private val scale: Float,
    private val palette: KtvPalette,
    private val tint: Color,
    private val listPalette: KtvListPalette,
    private val name: String,
    private val playlist: Playlist,
    ) {
        @Composable
        @Suppress("CyclomaticComplexMethod")
        operator fun invoke(boxScope: BoxWithConstraintsScope) {
            with(boxScope) {
                val s = scale
                // The height is the smallest of three limits: 58dp scaled, 62% of the tile height,
                // and the height whose 92:58 width equals 30% of the tile width. Example: s = 1 on
                // a 300×80dp tile gives 58, 49.6 and about 56.7, so the cassette is 49.6dp tall.
                val cassetteH = minOf(58.dp * s, maxHeight * 0.62f, maxWidth * 0.30f * (58f / 92f))
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp * s, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp * s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 老卡帶貼紙：磁帶本體 + 兩個捲輪
                    Canvas(modifier = Modifier.size(width = cassetteH * (92f / 58f), height = cassetteH)) {
                        // k turns one unit of a 92×58 design grid into pixels. Every offset and
                        // radius below is given in those units.
                        val k = size.height / 58f
                        drawRoundRect(palette.base, cornerRadius = CornerRadius(8 * k))
                        // The 2k stroke is centred on a rectangle inset by k, so it covers units 0
                        // to 2 and lies flush with the body's edge.
                        drawRoundRect(
                            lerp(tint, palette.base, 0.30f),
                            topLeft = Offset(k, k),
                            size = Size(size.width - 2 * k, size.height - 2 * k),
                            cornerRadius = CornerRadius(7 * k),
                            style = Stroke(width = 2 * k),
                        )
                        // 上方標籤條
                        drawRoundRect(
                            tint,
                            topLeft = Offset(8 * k, 6 * k),
                            size = Size(size.width - 16 * k, 8 * k),
                            cornerRadius = CornerRadius(3 * k),
                        )
                        // 兩個捲輪（同心齒環）
                        val hub = lerp(palette.base, listPalette.text, 0.12f)
                        // Reel centres sit 25 units from each side, at y = 29, the vertical middle
                        // of the 58-unit height.
                        listOf(25 * k, size.width - 25 * k).forEach { cx ->
                            val c = Offset(cx, 29 * k)
                            // Radii 12, 11, 7 and 4.5 stack into a one-unit tint rim, a hub band,
                            // an inner tint ring and a base-coloured centre hole.
                            drawCircle(tint, 12 * k, c)
                            drawCircle(hub, 11 * k, c)
                            drawCircle(tint, 7 * k, c)
                            drawCircle(palette.base, 4.5f * k, c)
                        }
                    }
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // weight(1f, fill = false) lets the name take up to the space left after
                        // the subtitle without forcing it to fill that space.
                        FitText(name, songTitleStyle(), listPalette.ink, Modifier.weight(1f, fill = false), maxLines = 2, 0.55f)
                        // The subtitle uses 70% of the secondary font size with a 1.3x line
                        // height. It shows the playlist's song count through a formatted string
                        // resource.
                        val subSize = secondaryStyle().fontSize * 0.7f
                        FitText(
                            stringResource(R.string.playlist_side_a, playlist.songCount),
                            style =
                                TextStyle(
                                    fontSize = subSize,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 0.06.em,
                                    lineHeight = subSize * 1.3f,
                                ),
                            color = listPalette.inkSub,
                        )
                    }
                }
            }
        }
    }
