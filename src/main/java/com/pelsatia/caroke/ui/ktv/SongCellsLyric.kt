package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.Song

/**
 * One sweep cycle in milliseconds. The sweep reaches full at 1950, so 650 ms of each 2600 ms cycle
 * (25%) is held at full.
 */
private const val WIPE_MILLIS = 2600

/** Constant full progress for cells that are marked, or focused while animations are off. */
private val FULL: State<Float> = mutableFloatStateOf(1f)

/**
 * Song row in the lyric-board style: the queue mark and title inside a focusable cell, with the
 * song's action slots beside it. A focused cell sweeps its title with the list gradient.
 */
@Composable
fun LyricSongRow(song: Song, mark: QueueMark?, onClick: (() -> Unit)?, actions: List<SongAction>, modifier: Modifier, pickModifier: Modifier) {
    val d = LocalKtvDimens.current
    val list = LocalKtvSkin.current.palette.list
    val palette = LocalKtvSkin.current.palette
    val u = listUnit()
    // Any mark, singing or queued, gives the marked background and a fully filled title.
    val locked = mark != null
    val playing = mark == QueueMark.Singing
    val accent = if (playing) list.singing else list.queued
    val bg = if (playing) list.singingBg else list.queuedBg
    val wipeEnabled = rememberAnimationsEnabled()
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(d.gap), verticalAlignment = Alignment.Top) {
        FocusCell(
            onClick = onClick,
            modifier = pickModifier.weight(1f).fillMaxHeight(),
            shape = RoundedCornerShape(d.corner * 1.1f),
            drawBackground = { focused, outline ->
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
                // wipeProgress is called only inside this branch. Its infinite transition is
                // remembered only while the cell is focused with animations on, so each new focus
                // starts the sweep again from 0.
                focused && wipeEnabled -> wipeProgress()
                // Focused with animations off, or any marked cell: the title is drawn fully
                // filled.
                focused || locked -> FULL // highlight-only / marked: solid full fill
                else -> null
            }
            // This is used only when progress is non-null. Focus takes the list gradient, and a
            // marked cell uses its own accent ramp.
            val fill = if (focused) {
                list.gradient
            } else {
                listOf(accent, lerp(accent, Color.White, 0.3f)) // marked: ramp of the mark color
            }
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The mark column and the countdown dots share this size. For example, a 60 dp
                // cell gives 48 dp.
                val numberSize = maxHeight * 0.8f
                Row(Modifier.fillMaxSize().padding(horizontal = 12.dp * u), verticalAlignment = Alignment.CenterVertically) {
                    if (mark != null) {
                        LyricQueueNumber(mark, numberSize)
                        Spacer(Modifier.width(8.dp * u))
                    }
                    Column(Modifier.weight(1f)) {
                        // This stays null until the first layout is reported, so the first frame
                        // draws no overlay.
                        var titleLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
                        Text(
                            text = song.title,
                            color = list.text,
                            fontSize = (maxHeight * 0.3f).asSp(),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            onTextLayout = { titleLayout = it },
                            modifier = Modifier.drawWithContent {
                                // The plain title is drawn first and the gradient is painted over
                                // it, so the unrevealed part keeps list.text.
                                drawContent()
                                val layout = titleLayout
                                // progress.value is read here, in the draw phase, so each
                                // animation frame redraws without recomposing the row.
                                val wipe = progress
                                if (layout != null && wipe != null) drawWipe(layout, fill, wipe.value)
                            },
                        )
                        // Only the singing row shows the dots. They are sized from numberSize to
                        // match the width of the mark column.
                        if (playing) CountdownDots(numberSize, accent)
                        Text(song.singer, color = list.text, fontSize = (maxHeight * 0.2f).asSp(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // The action slots sit outside the focus cell, which takes the remaining width through
        // weight(1f).
        ActionSlots(actions) { action, slotModifier -> LyricActionButton(action, slotModifier) }
    }
}

/** Endless title sweep: runs left to right, then holds full before restarting. */
@Composable
private fun wipeProgress(): State<Float> {
    val transition = rememberInfiniteTransition(label = "wipe")
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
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
    // Zero or negative progress draws nothing.
    if (progress <= 0f) return
    // The clip follows progress while the gradient spans the full text width, so colours stay
    // fixed and are only uncovered. For example, progress 0.5 on 200 px reveals 0 to 100 px.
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
            // Four dots take 4/5.5 of the width, and three gaps share the remaining 1.5/5.5, so
            // each gap is half a dot. For example, 55 px gives dot 10, gap 5, and centres at 5,
            // 20, 35 and 50.
            val dot = size.width / 5.5f
            // The radius is 95% of half a dot, leaving a small margin inside each slot.
            val radius = 0.5f * dot * 0.95f
            val gap = (size.width - 4 * dot) / 3
            // The factors are scaled by 0.7, giving effective alphas of 0.7, 0.49, 0.315 and
            // 0.175.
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
                Icon(KtvIcons.musicNote, null, Modifier.size(0.6f * size), tint = accent)
            }
            is QueueMark.Queued -> {
                // The prefix and the digit use lineHeight equal to fontSize, which keeps the
                // stacked pair tight within the column.
                Text(
                    stringResource(R.string.song_ordinal_prefix),
                    color = accent,
                    maxLines = 1,
                    style = TextStyle(fontSize = numberSize, fontWeight = FontWeight.Bold, lineHeight = numberSize),
                )
                // Positions above 9 shrink to 0.52 of size so that two or more digits fit. For
                // example, 48 dp gives 25 sp instead of 34.56 sp.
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

@Composable
internal fun LyricActionButton(action: SongAction, modifier: Modifier) {
    val d = LocalKtvDimens.current
    val palette = LocalKtvSkin.current.palette
    val list = palette.list
    val u = listUnit()
    FocusCell(
        onClick = { if (action.enabled) action.onClick() },
        modifier = modifier.alpha(if (action.enabled) 1f else KtvColors.dim).padding(vertical = 6.dp * u),
        shape = RoundedCornerShape(50),
        drawFrame = { focused, outline ->
            if (focused) drawOutline(outline, palette.focusEdge, style = Stroke(4.dp.toPx()))
        },
        drawBackground = { focused, outline ->
            when {
                // Focus swaps the ring for a full gradient fill, and the frame adds the focus edge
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

@Composable
fun LyricPlaylistTile(playlist: Playlist, name: String, index: Int, onClick: () -> Unit, modifier: Modifier) {
    val d = LocalKtvDimens.current
    val palette = LocalKtvSkin.current.palette
    val list = palette.list
    // The tile colour is chosen per index, so neighbouring tiles can differ.
    val tile = list.tile(index)
    val u = listUnit()
    FocusCell(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(d.corner * 1.1f),
        drawBackground = { focused, outline ->
            if (focused) { drawRect(palette.focus); innerBorder(outline, palette.focusEdge, 2.dp) } else { drawRect(palette.block); edge(outline, palette.blockEdge, 1.dp) }
        },
    ) { _ ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize().padding(horizontal = 12.dp * u), verticalAlignment = Alignment.CenterVertically) {
                // index is zero-based, and it is shown one-based.
                Text("${index + 1}", color = tile, fontSize = (maxHeight * 0.5f).asSp(), fontWeight = FontWeight.Black, maxLines = 1)
                Spacer(Modifier.width(12.dp * u))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(name, fontSize = (maxHeight * 0.3f).asSp(), fontWeight = FontWeight.Bold, color = list.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${playlist.songIds.size}",
                        fontSize = (maxHeight * 0.2f).asSp(), color = list.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
