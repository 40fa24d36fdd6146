/*
 * Draws the neon-styled KTV list cells: a song row with its outlined ordinal numeral and round
 * queue badge, a queue chip, song action buttons and playlist tiles. Each focusable cell hands
 * FocusCell two remembered draw lambdas, one for the focus glow and one for the background frame.
 * Each lambda receives the draw scope, the focus flag and the cell outline at draw time, and the
 * content lambda also receives the focus flag to switch text and icon colors. Colors come from the
 * skin's list palette and sizes from LocalKtvDimens, most of them multiplied by the listUnit()
 * factor. NeonSongRow measures its cell with BoxWithConstraints so the ordinal and badge follow
 * the row height, and NeonPlaylistTile passes its constraint scope to NeonPlaylistTileContent to
 * size the icon circle.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.Song

// 霓虹版清單格：歌曲列、順位、隊列印章、標籤、動作鈕與歌單磁磚。

/** 霓虹清單圖示（歌單磁磚依序號輪替）。 */
internal val NeonListIcons: List<ImageVector> = listOf(
    KtvIcons.trendingUp,
    Icons.Filled.Star,
    Icons.Filled.Favorite,
    KtvIcons.musicNote,
    KtvIcons.mic,
    KtvIcons.queueMusic,
)

/* ---- 歌曲格 ---- */

/** 霓虹版歌曲格：漸層底、焦點光暈；演唱中與已排隊各以對應色標示。 */
@Composable
fun NeonSongRow(
    song: Song,
    mark: QueueMark?,
    ordinal: Int,
    onClick: (() -> Unit)?,
    actions: List<SongAction?>,
    modifier: Modifier,
    pickModifier: Modifier,
) {
    // Dimensions, the list palette and the scale factor are read once here and captured by the
    // draw lambdas and the content below.
    val d = LocalKtvDimens.current
    val p = LocalKtvSkin.current.palette.list
    val u = listUnit()
    val shape = RoundedCornerShape(d.corner)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(d.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Any non-null mark counts as marked, but only Singing selects the singing color; every
        // other mark falls back to the queued color.
        val marked = mark != null
        val vivid = mark == QueueMark.Singing
        val lit = if (vivid) p.singing else p.queued
        // Keyed on palette, mark state and mark color, so the lambda is rebuilt only when those
        // change. Focus and outline arrive as arguments on each draw, so a focus change does not
        // rebuild it. Focus takes precedence over the mark glow, and an unmarked, unfocused row
        // draws no glow. The trailing Unit makes Unit the lambda's result rather than the when.
        val glow = remember(p, marked, lit) {
            { scope: DrawScope, focused: Boolean, outline: Outline ->
                when {
                    focused -> scope.glow(outline, p.accent.copy(alpha = 0.75f), 10.dp)
                    marked -> scope.glow(outline, lit.copy(alpha = 0.30f), 8.dp)
                }
                Unit
            }
        }
        // The gradient runs diagonally from the top-left corner to the bottom-right corner of the
        // cell. Focused is checked first, so a focused marked row shows the accent gradient
        // instead of its mark color.
        val frame = remember(p, marked, lit) {
            { scope: DrawScope, focused: Boolean, outline: Outline ->
                scope.drawRect(
                    brush = Brush.linearGradient(
                        if (focused) listOf(
                            lerp(p.accent, Color.Black, 0.20f).copy(alpha = 0.60f),
                            p.accent3.copy(alpha = 0.30f),
                        ) else if (marked) listOf(lit.copy(alpha = 0.26f), lit.copy(alpha = 0.10f))
                        else listOf(
                            p.accent.copy(alpha = 0.13f),
                            p.accent3.copy(alpha = 0.07f),
                            p.accent2.copy(alpha = 0.08f),
                        ),
                        start = Offset.Zero,
                        end = Offset(scope.size.width, scope.size.height),
                    ),
                )
                // Marked rows get this extra inner glow even while focused; it is drawn before the
                // edge so the edge stays on top.
                if (marked) scope.glow(outline, lit.copy(alpha = 0.16f), 12.dp)
                // The edge is 3dp wide when focused and 1.5dp in the other two cases.
                when {
                    focused -> scope.edge(outline, p.accentHi, 3.dp)
                    marked -> scope.edge(outline, lit, 1.5f.dp)
                    else -> scope.edge(outline, p.accent.copy(alpha = 0.38f), 1.5f.dp)
                }
            }
        }
        // weight(1f) gives the cell the width left over after the action slots. fillMaxHeight
        // stretches it to the row's height constraint, so the maxHeight read below is the cell
        // height.
        FocusCell(
            onClick = onClick,
            modifier = pickModifier
                .weight(1f)
                .fillMaxHeight(),
            shape = shape,
            focusDraw = glow,
            background = frame,
        ) { focused ->
            // 順位字級隨列高。
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // This single height drives both the ordinal font size and the badge diameter.
                val rowHeight = maxHeight
                Row(
                    Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    NeonOrdinal(
                        ordinal = ordinal,
                        size = rowHeight,
                        color = when {
                            // The mark color outranks focus, so a queued or singing row keeps its
                            // mark color on the numeral when focused.
                            marked -> lit
                            focused -> p.onAccent
                            else -> p.accent
                        },
                    )
                    // Gaps scale with the unit; for example, u = 1.5 gives an 18dp gap.
                    Spacer(Modifier.width(12.dp * u))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = song.title,
                            style = primaryStyle(),
                            color = if (focused) p.onAccent else KtvColors.white,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = song.singer,
                            style = secondaryStyle(),
                            color = if (focused) p.onAccent.copy(alpha = 0.78f) else KtvColors.textDim,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Only marked rows get a badge. Its diameter is the row height minus 10dp·u,
                    // capped at 56dp·u. With u = 1, an 80dp row gives 70dp, capped to 56dp, while
                    // a 50dp row gives 40dp.
                    if (mark != null) {
                        Spacer(Modifier.width(10.dp * u))
                        // 印章直徑（兩側留邊）。
                        NeonBadge(mark = mark, size = (rowHeight - 10.dp * u).coerceAtMost(56.dp * u))
                    }
                }
            }
        }
        // The slot index is ignored, and each action handed to the lambda is non-null because
        // NeonActionButton requires a SongAction.
        ActionSlots(actions) { _, action, slotModifier ->
            NeonActionButton(action, slotModifier)
        }
    }
}

/** 順位大字（空心描邊），尺寸由呼叫端給定；標籤超過兩字時字縮小。 */
@Composable
private fun NeonOrdinal(ordinal: Int, size: Dp, color: Color) {
    // An ordinal of zero or below renders nothing.
    if (ordinal <= 0) return
    val text = ordinalLabel(ordinal)
    // The font size is a fraction of the given height. For an 80dp height, a label of up to two
    // characters gets 49.6, and a longer label gets 36.8.
    val fontSp = size * (if (text.length > 2) 0.46f else 0.62f)
    // Stroke takes pixels, so the scaled 1.8dp width is converted with the current density.
    val strokePx = with(LocalDensity.current) { (1.8f.dp * listUnit()).toPx() }
    // Setting lineHeight equal to fontSize keeps the line box from growing past the glyph size,
    // and the Stroke draw style leaves the digits hollow.
    Text(
        text = text,
        color = color,
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = TextStyle(
            fontSize = fontSp.asSp(),
            fontWeight = FontWeight.Black,
            lineHeight = fontSp.asSp(),
            drawStyle = Stroke(width = strokePx), // 空心描邊
        ),
    )
}

/** 隊列印章：已排隊顯示順位，演唱中顯示「演唱中」與音符。 */
@Composable
private fun NeonBadge(mark: QueueMark, size: Dp) {
    val p = LocalKtvSkin.current.palette.list
    // The badge is filled with the bright mark color, while its text and icon use the deep variant
    // for contrast.
    val lit = if (mark == QueueMark.Singing) p.singing else p.queued
    // 印章字用深版色。
    val ink = if (mark == QueueMark.Singing) p.singingDeep else p.queuedDeep
    Box(Modifier.size(size).drawBehind {
        // Taking the radius from minDimension keeps the disc inside a non-square box. The halo
        // rings below reach beyond the box, because drawBehind does not clip.
        val r = this.size.minDimension / 2
        // 外圈光暈
        repeat(4) { i ->
            drawCircle(color = lit.copy(alpha = 0.14f), radius = r + 3.dp.toPx() * (i + 1))
        }
        // The four halo discs sit at r plus 3, 6, 9 and 12dp and overlap into a fading glow. This
        // stronger ring at r plus 3dp and the solid disc then sit on top.
        drawCircle(color = lit.copy(alpha = 0.35f), radius = r + 3.dp.toPx())
        drawCircle(color = lit, radius = r)
        // 左上高光
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.53f), Color.Transparent),
                center = Offset(this.size.width * 0.35f, this.size.height * 0.30f),
                radius = r * 0.9f,
            ),
            radius = r,
        )
    }, contentAlignment = Alignment.Center) {
        // Singing shows a label above a note icon. Queued shows its position through ordinalText
        // with a small size of 20% of the badge and a large size of 46%, dropped to 38% once the
        // position exceeds 9. For a 56dp badge, position 3 gets 25.8 and position 12 gets 21.3.
        when (mark) {
            QueueMark.Singing -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.ktv_mark_singing),
                    style = TextStyle(fontSize = (size * 0.19f).asSp(), fontWeight = FontWeight.Bold),
                    color = ink,
                    softWrap = false,
                    maxLines = 1,
                )
                // The icon takes 40% of the badge diameter.
                Icon(KtvIcons.musicNote, contentDescription = null, modifier = Modifier.size(size * 0.4f), tint = ink)
            }
            is QueueMark.Queued -> Text(
                text = ordinalText(mark.position, (size * 0.20f).asSp(), (size * (if (mark.position > 9) 0.38f else 0.46f)).asSp(), false), // 兩位數以上字縮小
                color = ink,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(fontWeight = FontWeight.Black),
            )
        }
    }
}

/** 隊列標籤膠囊：演唱中與已排隊各用對應底色。 */
@Composable
internal fun NeonChip(mark: QueueMark) {
    val p = LocalKtvSkin.current.palette.list
    // The chip text is 72% of the secondary text size, and its lineHeight is 1.3 times that size.
    val fontSize = secondaryStyle().fontSize * 0.72f
    val singing = mark == QueueMark.Singing
    val text = markText(mark)
    val ink = if (singing) p.singingDeep else p.queuedDeep
    val style = TextStyle(fontSize = fontSize, fontWeight = FontWeight.Bold, lineHeight = fontSize * 1.3f)
    Text(
        text = text,
        modifier = Modifier
            .drawBehind {
                // drawBehind comes before padding, so the pill covers the padded area. A corner
                // radius of half the height gives fully round ends.
                drawRoundRect(
                    color = if (singing) p.singing else p.queued,
                    cornerRadius = CornerRadius(size.height / 2),
                )
            }
            .padding(horizontal = 8.dp, vertical = 1.dp),
        color = ink,
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}

/* ---- 動作鈕 ---- */

@Composable
internal fun NeonActionButton(action: SongAction, modifier: Modifier) {
    val d = LocalKtvDimens.current
    val p = LocalKtvSkin.current.palette.list
    // A disabled action ignores the click, but the cell itself is still focusable and clickable.
    // The remember is keyed on the action, so a new action object gets a new handler.
    val click = remember(action) { { if (action.enabled) action.onClick() } }
    val shape = RoundedCornerShape(d.corner)
    // The button glows only while focused; the only key is the palette.
    val glow = remember(p) {
        { scope: DrawScope, focused: Boolean, outline: Outline ->
            if (focused) scope.glow(outline, p.accent2.copy(alpha = 0.80f), 10.dp)
            Unit
        }
    }
    val frame = remember(p) {
        { scope: DrawScope, focused: Boolean, outline: Outline ->
            if (focused) {
                // When focused, the button has a solid accent fill with a white 2.5dp edge.
                // Otherwise it shows a 9% tint with a 1.5dp edge at 55% opacity.
                scope.drawRect(color = p.accent2)
                scope.edge(outline, Color.White, 2.5f.dp)
            } else {
                scope.drawRect(color = p.accent2.copy(alpha = 0.09f))
                scope.edge(outline, p.accent2.copy(alpha = 0.55f), 1.5f.dp)
            }
        }
    }
    // A disabled action dims the whole button, frame included, through alpha.
    FocusCell(
        onClick = click,
        modifier = modifier.alpha(if (action.enabled) 1f else KtvColors.dim),
        shape = shape,
        focusDraw = glow,
        background = frame,
    ) { focused ->
        val ink = if (focused) p.onAccent else p.accent2
        // The icon is stacked above the label with a 4dp gap, both in the same ink color.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(action.icon, null, Modifier.size(d.icon), tint = ink)
            Text(
                action.label,
                style = buttonStyle().copy(fontWeight = FontWeight.Bold),
                color = ink,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/* ---- 歌單磁磚 ---- */

/** 霓虹版歌單磁磚：依序號取色的漸層底、邊框與焦點光暈。 */
@Composable
fun NeonPlaylistTile(playlist: Playlist, name: String, index: Int, onClick: () -> Unit, modifier: Modifier) {
    val d = LocalKtvDimens.current
    val p = LocalKtvSkin.current.palette.list
    // The tile color is chosen by index through the palette, and every layer of the tile uses that
    // one color.
    val hue = p.tile(index)
    val u = listUnit()
    val shape = RoundedCornerShape(d.corner)
    // Both lambdas are keyed only on the tile color, since focus and outline are passed in at draw
    // time.
    val glow = remember(hue) {
        { scope: DrawScope, focused: Boolean, outline: Outline ->
            if (focused) scope.glow(outline, hue.copy(alpha = 0.70f), 10.dp)
            Unit
        }
    }
    val frame = remember(hue) {
        { scope: DrawScope, focused: Boolean, outline: Outline ->
            scope.drawRect(
                brush = Brush.linearGradient(
                    if (focused) listOf(lerp(hue, Color.Black, 0.15f).copy(alpha = 0.50f), hue.copy(alpha = 0.18f))
                    else listOf(hue.copy(alpha = 0.20f), hue.copy(alpha = 0.05f)),
                    start = Offset.Zero,
                    end = Offset(scope.size.width, scope.size.height),
                ),
            )
            // Focused tiles get a 3dp white edge; other tiles get a 1.5dp edge in the tile color
            // at half opacity.
            when {
                focused -> scope.edge(outline, Color.White, 3.dp)
                else -> scope.edge(outline, hue.copy(alpha = 0.50f), 1.5f.dp)
            }
        }
    }

    FocusCell(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        focusDraw = glow,
        background = frame,
    ) { _ ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The content receives the BoxWithConstraints scope, so it can size its icon circle
            // from the tile height.
            NeonPlaylistTileContent(u, hue, index, name, p, playlist).invoke(this)
        }
    }
}

// ── Neon grid tile contents ──────────────────────────────────────────────────

/** NEON grid playlist tile: circled neon icon + name + song-count tag. */
internal class NeonPlaylistTileContent(
    private val u: Float,
    private val tint: Color,
    private val index: Int,
    private val name: String,
    private val palette: KtvListPalette,
    private val playlist: Playlist,
) {
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        // The circle is the smaller of 56dp·u and 60% of the tile height. For example, with u = 1,
        // a 70dp tile gives 42dp.
        val circleSize = minOf(56.dp * u, boxWithConstraints.maxHeight * 0.6f)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp * u, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp * u),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Circle icon: a soft glowing halo behind a thin neon ring.
            Box(
                modifier =
                    Modifier
                        .size(circleSize)
                        .drawBehind {
                            val r = size.minDimension / 2f
                            // Faint outer rings + soft radial glow.
                            for (i in 1..3) {
                                // The three stroked rings, each 3dp wide, sit at r plus 2, 4 and
                                // 6dp and extend outside the circle box.
                                drawCircle(
                                    tint.copy(alpha = 0.12f),
                                    radius = r + 2.dp.toPx() * i,
                                    style = Stroke(width = 3.dp.toPx()),
                                )
                            }
                            // The radial gradient goes from transparent at the center to 35% tint
                            // at the rim, so the glow gathers toward the edge.
                            drawCircle(
                                Brush.radialGradient(
                                    listOf(Color.Transparent, tint.copy(alpha = 0.35f)),
                                    radius = r,
                                ),
                                radius = r,
                            )
                            // Shrinking the radius by 1dp keeps the 2dp stroke inside the box.
                            drawCircle(
                                tint,
                                radius = r - 1.dp.toPx(),
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        },
                contentAlignment = Alignment.Center,
            ) {
                // floorMod keeps the index within the six icons even when it is negative: index 7
                // gives 1 (Star), and index -1 gives 5 (queueMusic).
                Icon(
                    imageVector = NeonListIcons[Math.floorMod(index, NeonListIcons.size)],
                    contentDescription = null,
                    modifier = Modifier.size(circleSize * 0.5f),
                    tint = tint,
                )
            }

            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // weight with fill = false lets the name take no more height than remains beside
                // the tag. A zero-offset shadow in the tint produces a glow, and its blur scales
                // with u.
                FitText(
                    text = name,
                    style =
                        songTitleStyle().copy(
                            shadow = Shadow(color = tint.copy(alpha = 0.5f), offset = Offset.Zero, blurRadius = 12f * u),
                        ),
                    color = palette.text,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 2,
                    minScale = 0.55f,
                )
                // This uses the same size rules as NeonChip: 72% of the secondary text size, with
                // a line height of 1.3 times that.
                val tagFontSize = secondaryStyle().fontSize * 0.72f
                val tagStyle =
                    TextStyle(
                        fontSize = tagFontSize,
                        fontWeight = FontWeight.Bold,
                        lineHeight = tagFontSize * 1.3f,
                    )
                Text(
                    text = stringResource(R.string.song_count, playlist.songCount),
                    color = tint,
                    style = tagStyle,
                    softWrap = false,
                    maxLines = 1,
                    modifier =
                        Modifier
                            .padding(top = 2.dp)
                            .drawBehind {
                                // Unlike NeonChip's filled pill, this tag is only outlined in the
                                // tint, and its text takes the tint color too.
                                drawRoundRect(
                                    color = tint,
                                    cornerRadius = CornerRadius(size.height / 2f),
                                    style = Stroke(width = 1.5f.dp.toPx()),
                                )
                            }
                            .padding(horizontal = 10.dp, vertical = 1.dp),
                )
            }
        }
    }
}
