/*
 * Draws the lyric-board list cells: song rows, their pill action buttons and playlist tiles, all
 * built on FocusCell with backgrounds chosen by focus and queue mark. LyricSongRow decides the
 * title overlay: an animated wipe State, the constant FULL, or null. It passes that State and a
 * color ramp to LyricSongRowCell, which lays out the mark column, the title and the singer line.
 * The title's FitText onDraw hook calls drawWipe on every draw, clipping a gradient copy of the
 * laid-out title to the current progress fraction. Playlist tiles put an outlined ordinal behind
 * the name, a capacity bar and the song count.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.Song

/**
 * Full cycle length of the title sweep in milliseconds; the keyframes reach 1 at 1950 ms, so the
 * last 650 ms hold the title fully lit before restarting.
 */
private const val WIPE_MILLIS = 2600

/** Constant full progress for cells that are marked, or focused while animations are off. */
private val FULL: State<Float> = mutableFloatStateOf(1f)

/**
 * Song row in the lyric-board style: the queue mark and title inside a focusable cell, with the
 * song's action slots beside it. A focused cell sweeps its title with the list gradient.
 */
@Composable
fun LyricSongRow(song: Song, mark: QueueMark?, onClick: (() -> Unit)?, actions: List<SongAction?>, modifier: Modifier, pickModifier: Modifier) {
    val d = LocalKtvDimens.current
    val list = LocalKtvSkin.current.palette.list
    val palette = LocalKtvSkin.current.palette
    val u = listUnit()
    // Any mark, queued or singing, counts as locked and gets the tinted background and a full
    // fill; only a null mark is an idle row.
    val locked = mark != null
    val playing = mark == QueueMark.Singing
    // Singing rows use the singing colors and every other mark uses the queued colors; for
    // unmarked rows accent is still computed but only feeds the unused fill ramp.
    val accent = if (playing) list.singing else list.queued
    val bg = if (playing) list.singingBg else list.queuedBg
    // When this is false a focused cell gets the constant FULL instead of the endless animation,
    // so the title is highlighted without motion.
    val wipeEnabled = rememberAnimationsEnabled()
    // Top-aligned row: the focus cell takes all width left after the action slots through
    // weight(1f), and d.gap separates every child.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(d.gap), verticalAlignment = Alignment.Top) {
        FocusCell(
            onClick = onClick,
            modifier = pickModifier.weight(1f).fillMaxHeight(),
            shape = RoundedCornerShape(d.corner * 1.1f),
            background = { focused, outline ->
                if (focused) { drawRect(palette.focus); innerBorder(outline, palette.focusEdge, 2.dp) } else if (locked) {
                    drawRect(Brush.horizontalGradient(listOf(bg, bg.copy(alpha = bg.alpha * 0.4f)))) // marked: fading field in the mark's background
                    edge(outline, accent.copy(alpha = 0.55f), 1.dp)
                } else {
                    drawRect(Brush.verticalGradient(listOf(palette.block, palette.block.copy(alpha = palette.block.alpha * 0.5f)))) // idle: neutral
                    edge(outline, palette.blockEdge, 1.dp)
                }
            },
        ) { focused ->
            val progress: State<Float>? = when {
                // wipeProgress is only called in this branch, so its remembered transition is
                // dropped when focus leaves and each new focus restarts the sweep from 0.
                focused && wipeEnabled -> wipeProgress()
                focused || locked -> FULL // highlight-only / marked: solid full fill
                else -> null
            }
            // Focused titles sweep in the list gradient; marked titles use the mark color ramped
            // 30% toward white, e.g. a pure red accent ends at lerp(red, white, 0.3).
            val fill = if (focused) {
                list.gradient
            } else {
                listOf(accent, lerp(accent, Color.White, 0.3f)) // marked: ramp of the mark color
            }
            // BoxWithConstraints exposes maxHeight, which LyricSongRowCell needs to cap the width
            // of the mark column.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                LyricSongRowCell(u, mark, list, song, progress, fill, playing, accent).invoke(this)
            }
        }
        // The slot index is ignored; every action, whatever its position, is drawn with the same
        // pill button.
        ActionSlots(actions) { _, action, slotModifier -> LyricActionButton(action, slotModifier) }
    }
}

/** Endless title sweep: runs left to right, then holds full before restarting. */
@Composable
private fun wipeProgress(): State<Float> {
    // The infinite transition runs for as long as this call stays in composition, independent of
    // recomposition of the row.
    val transition = rememberInfiniteTransition(label = "wipe")
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Linear ramp from 0 at 0 ms to 1 at 1950 ms, then flat at 1 until 2600 ms;
                // RepeatMode.Restart jumps straight back to 0 rather than sweeping back.
                durationMillis = WIPE_MILLIS
                0f at 0 using LinearEasing
                1f at 1950 // sweep, then hold full while resting
                1f at WIPE_MILLIS
            },
            repeatMode = RepeatMode.Restart,
        ),
        label = "wipe",
    )
}

/** Draws [layout] in a horizontal [colors] gradient, clipped to the first [progress] of the width. */
internal fun DrawScope.drawWipe(layout: TextLayoutResult, colors: List<Color>, progress: Float) {
    // Zero or negative progress skips drawing, leaving only the base-colored title FitText already
    // drew.
    if (progress <= 0f) return
    // The clip's right edge is the fraction of the draw width, e.g. width 300 px at progress 0.5
    // clips at 150 px. The gradient spans the full layout width, so colors stay fixed in place and
    // the clip only reveals them; Shadow.None keeps the overlay from repeating the title's own
    // shadow.
    clipRect(left = 0f, top = 0f, right = size.width * progress, bottom = size.height) {
        drawText(
            layout,
            brush = Brush.horizontalGradient(colors, startX = 0f, endX = layout.size.width.toFloat()),
            shadow = Shadow.None,
        )
    }
}

/** Four dots fading out from left to right, all in [color]. */
@Composable
private fun CountdownDots(width: Dp, color: Color) {
    Spacer(
        Modifier.size(width, 0.3f * width).drawBehind {
            // Dot diameter is width / 5.5, and the three gaps share what four dots leave. For
            // width 55 px: dot 10, radius 4.75, gap 5, centers at 5, 20, 35 and 50, so the last
            // dot touches the right edge.
            val dot = size.width / 5.5f
            val radius = 0.5f * dot * 0.95f
            val gap = (size.width - 4 * dot) / 3
            // Alphas are scaled by 0.7 again, giving 0.7, 0.49, 0.315 and 0.175 from left to
            // right.
            listOf(1f, 0.7f, 0.45f, 0.25f).forEachIndexed { i, alpha ->
                drawCircle(color.copy(alpha = alpha * 0.7f), radius, Offset(dot / 2 + i * (dot + gap), size.height / 2))
            }
        }
    )
}

/**
 * Queue mark column: the singing label with a note icon, or the ordinal prefix above the queue
 * position (smaller for two-digit positions).
 */
@Composable
private fun LyricQueueNumber(mark: QueueMark, size: Dp) {
    val list = LocalKtvSkin.current.palette.list
    val singing = mark == QueueMark.Singing
    val accent = if (singing) list.singing else list.queued
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Font sizes are fractions of the column width size, so the mark scales with the cell's
        // capped width.
        val numberSize = (0.24f * size).asSp()
        when (mark) {
            QueueMark.Singing -> {
                Text(
                    stringResource(R.string.ktv_mark_singing),
                    color = accent,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(fontSize = (0.22f * size).asSp(), fontWeight = FontWeight.Bold),
                )
                // The note icon sits below the label at 60% of the column width.
                Icon(KtvIcons.musicNote, null, Modifier.size(0.6f * size), tint = accent)
            }
            is QueueMark.Queued -> {
                Text(
                    stringResource(R.string.song_ordinal_prefix),
                    color = accent,
                    maxLines = 1,
                    style = TextStyle(fontSize = numberSize, fontWeight = FontWeight.Bold, lineHeight = numberSize),
                )
                // Positions 10 and above shrink the digits from 72% to 52% of the width so two
                // digits fit. lineHeight equals fontSize on both texts to keep the prefix and
                // number stacked tightly.
                val digitSize = ((if (mark.position > 9) 0.52f else 0.72f) * size).asSp()
                Text(
                    "${mark.position}",
                    color = accent,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(fontSize = digitSize, fontWeight = FontWeight.Black, lineHeight = digitSize),
                )
            }
        }
    }
}

/**
 * Pill button for one song action. A disabled action still takes focus but is drawn dimmed and
 * ignores clicks; focus swaps the pill fill for the list gradient and adds a thick focus-edge
 * ring.
 */
@Composable
internal fun LyricActionButton(action: SongAction, modifier: Modifier) {
    val d = LocalKtvDimens.current
    val palette = LocalKtvSkin.current.palette
    val list = palette.list
    val u = listUnit()
    // The click is guarded by action.enabled, so a disabled button stays reachable by focus but
    // does nothing; vertical padding scales with the list unit.
    FocusCell(
        onClick = { if (action.enabled) action.onClick() },
        modifier = modifier.alpha(if (action.enabled) 1f else KtvColors.dim).padding(vertical = 6.dp * u),
        shape = RoundedCornerShape(50),
        focusDraw = { focused, outline ->
            if (focused) drawOutline(outline, palette.focusEdge, style = Stroke(4.dp.toPx()))
        },
        background = { focused, outline ->
            when {
                // Focused: a solid gradient fill, while focusDraw above adds the 4 dp focusEdge
                // outline.
                focused -> drawRect(Brush.horizontalGradient(list.gradient))
                // Unfocused: pill fill ringed with the list gradient.
                else -> {
                    drawRect(list.pill)
                    drawOutline(outline, Brush.horizontalGradient(list.gradient), style = Stroke(3.dp.toPx()))
                }
            }
        },
    ) { focused ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Over the gradient fill the icon and label switch to onAccent; unfocused they use
            // accentHi and text on the plain pill.
            Icon(action.icon, null, Modifier.size(d.icon), tint = if (focused) list.onAccent else list.accentHi)
            Text(
                action.label,
                color = if (focused) list.onAccent else list.text,
                softWrap = false,
                maxLines = 1,
                style = buttonStyle().copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * Playlist tile: same focus and idle backgrounds as a song cell, with content that does not change
 * on focus; index picks the tile tint and the shown ordinal.
 */
@Composable
fun LyricPlaylistTile(playlist: Playlist, name: String, index: Int, onClick: () -> Unit, modifier: Modifier) {
    val d = LocalKtvDimens.current
    val palette = LocalKtvSkin.current.palette
    val list = palette.list
    // The tile color tints both the outlined ordinal and the filled part of the capacity bar.
    val tile = list.tile(index)
    val u = listUnit()
    FocusCell(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(d.corner * 1.1f),
        background = { focused, outline ->
            if (focused) { drawRect(palette.focus); innerBorder(outline, palette.focusEdge, 2.dp) } else { drawRect(palette.block); edge(outline, palette.blockEdge, 1.dp) }
        },
    ) { _ ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LyricPlaylistTileContent(index, tile, u, name, playlist, list)
        }
    }
}

/**
 * Holds the row values LyricSongRow computed and renders them into a BoxWithConstraintsScope
 * through invoke. scale is the list unit, wipe is the overlay progress or null, and lit is the
 * mark accent used for the mark text and bars.
 */
private class LyricSongRowCell(
    private val scale: Float,
    private val mark: QueueMark?,
    private val palette: KtvListPalette,
    private val song: Song,
    private val wipe: State<Float>?,
    private val wipeColors: List<Color>,
    private val singing: Boolean,
    private val lit: Color,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        // Mark column width is 50 dp times scale, capped at 80% of the cell height; e.g. scale 1.2
        // gives 60 dp, but a 70 dp tall cell caps it at 56 dp.
        val cell = (50.dp * scale).coerceAtMost(maxHeight * 0.8f)
        Row(
            modifier = Modifier.fillMaxSize().padding(start = 12.dp * scale, end = 14.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(12.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.width(cell).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // Unmarked rows show the fading dots in accentHi; marked rows show the singing
                // label or queue number instead.
                if (mark == null) CountdownDots(cell, palette.accentHi)
                else LyricQueueNumber(mark, cell)
            }
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title takes up to two lines and shrinks down to 55% before giving up. Its
                // shadow drops 4 × scale px, and weight without fill lets it share the height with
                // the singer row.
                FitText(
                    text = song.title,
                    style = songTitleStyle().copy(
                        shadow = Shadow(
                            Color.Black.copy(alpha = 0.85f),
                            Offset(0f, 2f * 2f * scale),
                            5f,
                        ),
                    ),
                    color = palette.text,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 2,
                    minScale = 0.55f,
                    // Draws the wipe progress over the laid-out title
                    onDraw = if (wipe == null) null else {
                        // Keyed on the State object and the colors, not on the progress value. The
                        // lambda reads wipe.value at draw time, so wipe progress is picked up without
                        // rebuilding it.
                        remember<DrawScope.(TextLayoutResult) -> Unit>(wipeColors, wipe) {
                            { layout -> drawWipe(layout, wipeColors, wipe.value) }
                        }
                    },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp * scale),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Short gradient dash, half-height corner radius, leading the singer line.
                    Spacer(modifier = Modifier.size(18.dp * scale, 2.dp).drawBehind {
                        drawRoundRect(
                            brush = Brush.horizontalGradient(palette.gradient),
                            cornerRadius = CornerRadius(size.height / 2),
                        )
                    })
                    // The singer line uses the secondary style at 85% size and line height; the
                    // mark text and bars below derive from the same style.
                    val singerStyle = secondaryStyle().let { it.copy(fontSize = it.fontSize * 0.85f, lineHeight = it.lineHeight * 0.85f) }
                    FitText(
                        text = song.singer,
                        style = singerStyle,
                        color = palette.subtext,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Only marked rows append mark text; singing rows also show animated bars
                    // sized from the singer font's numeric value read as dp, times 0.8.
                    if (mark != null) {
                        if (singing) {
                            SingingBars(color = lit, modifier = Modifier.size(singerStyle.fontSize.value.dp * 0.8f))
                        }
                        Text(
                            text = markText(mark),
                            style = singerStyle.copy(fontWeight = FontWeight.Bold),
                            color = lit,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun BoxWithConstraintsScope.LyricPlaylistTileContent(
    index: Int,
    tint: Color,
    u: Float,
    name: String,
    playlist: Playlist,
    palette: KtvListPalette,
) {
    // Huge stroked ordinal (index + 1) anchored bottom-end and pushed right and down. Its font is
    // 1.05 × tile height, so a 100 dp tile gets 105 size and a 21 dp downward offset;
    // clearAndSetSemantics hides it from accessibility.
    Text(
        text = ordinalLabel(index + 1),
        modifier =
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 4.dp, y = (maxHeight * 1.05f) * 0.2f)
                .clearAndSetSemantics {},
        color = tint.copy(alpha = 0.45f),
        softWrap = false,
        maxLines = 1,
        style =
            TextStyle(
                fontSize = (maxHeight * 1.05f).asSp(),
                fontWeight = FontWeight.Black,
                lineHeight = (maxHeight * 1.05f).asSp(),
                drawStyle = Stroke(width = with(LocalDensity.current) { 2.dp.toPx() }),
            ),
    )
    // The 56 dp × u end padding keeps the name and bar off the ordinal drawn at the bottom-right.
    Column(
        modifier = Modifier.fillMaxSize().padding(start = 16.dp * u, top = 8.dp, end = 56.dp * u, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        FitText(
            text = name,
            style =
                songTitleStyle().copy(
                    shadow =
                        Shadow(
                            color = Color.Black.copy(alpha = 0.8f),
                            offset = Offset(0f, 4f),
                            blurRadius = 2f,
                        ),
                ),
            color = palette.text,
            minScale = 0.55f,
            maxLines = 2,
            modifier = Modifier.weight(1f, fill = false),
        )
        // Bar fill is songCount / 200 clamped to 0.05..1: 50 songs give 0.25, 0 songs still show a
        // 5% stub, and 500 songs fill the bar.
        val capacity = (playlist.songCount / 200f).coerceIn(0.05f, 1f)
        // The bar spans about 82% of the column width and is 4 dp high; its drawing happens in
        // drawBehind.
        Spacer(
            modifier =
                Modifier
                    .fillMaxWidth(0.82352936f)
                    .height(4.dp)
                    .drawBehind { drawProgressBar(palette, tint, capacity) },
        )
        Text(
            text = stringResource(R.string.song_count, playlist.songCount),
            color = palette.subtext,
            softWrap = false,
            maxLines = 1,
            style =
                secondaryStyle().let { s ->
                    s.copy(
                        fontSize = s.fontSize * 0.8f,
                        lineHeight = s.lineHeight * 0.8f,
                    )
                },
        )
    }
}

/** 底色容量條（屬性 + 依數量 0..1 比例）。 */
private fun DrawScope.drawProgressBar(
    palette: KtvListPalette,
    tint: Color,
    capacity: Float,
) {
    // Pill corners are half the bar height; a 12% text-color track is drawn first, then the tint
    // fill over the leftmost capacity fraction.
    val r = CornerRadius(size.height / 2)
    drawRoundRect(palette.text.copy(alpha = 0.12f), cornerRadius = r)
    drawRoundRect(tint, size = Size(size.width * capacity, size.height), cornerRadius = r)
}
