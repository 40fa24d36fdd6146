/*
 * Shared building blocks for the KTV song lists. FocusCell tracks focus through its own
 * interaction source and passes the focus state to its drawing lambdas and content. The glow and
 * innerBorder helpers take the Outline those lambdas receive, so they can draw it directly.
 * FitText shrinks its type across repeated layout passes until the text fits. The remaining
 * functions supply the ticket shape, the singing bars and the text styles. StyledSongRow and
 * PlaylistTile choose a style-specific composable from LocalSongListStyle, and ActionSlots keeps
 * the action columns aligned from row to row.
 */
package com.pelsatia.caroke.ui.ktv

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.Song
import kotlin.math.abs
import kotlin.math.sin

/** 聚焦格：依焦點狀態繪製焦點效果與背景，可選點擊。 */
@Composable
fun FocusCell(
    onClick: (() -> Unit)?,
    modifier: Modifier,
    shape: Shape,
    // focusDraw 在裁切前繪於背景底下；outline 與背景取自同一 shape。
    focusDraw: DrawScope.(focused: Boolean, outline: Outline) -> Unit = { _, _ -> },
    background: DrawScope.(focused: Boolean, outline: Outline) -> Unit,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Only the clickable below emits into this source. When onClick is null, nothing here makes
    // the cell focusable, so focused stays false.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Order matters. focusDraw runs before clip, so a glow can spread outside the shape.
    // background runs after clip, so it stays inside the shape. Each outline is rebuilt from the
    // current draw size.
    Box(
        modifier = modifier
            .drawBehind { focusDraw(focused, shape.createOutline(size, layoutDirection, this)) }
            .clip(shape)
            .drawBehind { background(focused, shape.createOutline(size, layoutDirection, this)) }
            .then(
                if (onClick != null) {
                    // The ripple and the focus state share the one interaction source.
                    Modifier.clickable(
                        interactionSource = interaction,
                        indication = ripple(),
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // content gets the focus flag, so it can restyle itself when focused.
        content(focused)
    }
}

/** 文字塞進給定範圍；溢出時逐步縮小字級（不低於 minScale），排版穩定後才繪出。 */
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    minScale: Float = 0.6f,
    onDraw: (DrawScope.(TextLayoutResult) -> Unit)? = null,
    key: Any? = null,
    onScale: (Float) -> Unit = {},
) {
    // scale and visible reset when text, style or key changes. A caller can change key to force a
    // fresh fit for the same text. layout is not keyed; it is replaced on the next accepted pass.
    var scale by remember(style, text, key) { mutableFloatStateOf(1f) }
    var visible by remember(text, style, key) { mutableStateOf(false) }
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        style = style.copy(
            fontSize = style.fontSize * scale,
            lineHeight = style.lineHeight * scale,
        ),
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Clip,
        softWrap = maxLines > 1,
        onTextLayout = { result ->
            when {
                // Each overflowing pass lowers scale by 0.06, which triggers another layout. From
                // 1 with minScale 0.6 the steps are 0.94, 0.88, …, 0.64, then 0.58 clamped to 0.6,
                // so there are at most seven retries. At minScale, text is shown clipped even if
                // it still overflows.
                result.hasVisualOverflow && scale > minScale ->
                    scale = (scale - 0.06f).coerceAtLeast(minScale)
                else -> {
                    visible = true
                    layout = result
                    onScale(scale)
                }
            }
        },
        modifier = modifier.drawWithContent {
            // Trial layouts at larger sizes are never drawn, so the shrinking steps do not flash
            // on screen.
            if (!visible) return@drawWithContent
            drawContent()
            // onDraw gets the last accepted layout, to draw overlays aligned with the glyphs.
            layout?.let { onDraw?.invoke(this, it) }
        },
    )
}

/** 清單尺寸單位：標題字級相對於 26 的比例。 */
@Composable
fun listUnit(): Float = LocalKtvDimens.current.title.value / 26f

/**
 * Density.toSp divides by the font scale, so the resulting text matches the Dp's physical size
 * whatever the user's font-size setting.
 */
@Composable
fun Dp.asSp(): TextUnit = with(LocalDensity.current) { this@asSp.toSp() }

/** 清單主要文字（歌名）：按鍵字級加粗。 */
@Composable
fun primaryStyle(): TextStyle = buttonStyle().copy(fontWeight = FontWeight.Bold)

/** 歌名字級：titleStyle 加粗為 Black，行高為字級的 1.18 倍。 */
@Composable
fun songTitleStyle(): TextStyle = titleStyle().let {
    // Line height follows font size: a 20.sp title gets 23.6.sp.
    it.copy(fontWeight = FontWeight.Black, lineHeight = it.fontSize * 1.18f)
}

/**
 * The system animator duration scale is read once and remembered with no key, so a change is seen
 * only after leaving composition. A read failure counts as 1 (enabled). Only a scale of 0 disables
 * animation.
 */
@Composable
fun rememberAnimationsEnabled(): Boolean {
    val context = LocalContext.current
    return remember {
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f) > 0f
    }
}

/**
 * Five strokes centred on the outline, each at 16% of the colour's alpha, with widths 0.4, 0.8,
 * 1.2, 1.6 and 2 times radius. With radius 10px the widths are 4 to 20px. Near the outline all
 * five overlap, giving about 58% of the alpha, and this fades to one layer at radius px on each
 * side.
 */
fun DrawScope.glow(outline: Outline, color: Color, radius: Dp) {
    val radiusPx = radius.toPx()
    repeat(5) { index ->
        drawOutline(
            outline = outline,
            color = color.copy(alpha = color.alpha * 0.16f),
            style = Stroke(width = radiusPx * 2f * (index + 1) / 5f),
        )
    }
}

/**
 * The stroke is centred on the outline, so its width is doubled. Drawn after the clip, as
 * FocusCell's background, the outer half is cut away and the visible band equals width.
 */
fun DrawScope.innerBorder(outline: Outline, color: Color, width: Dp) {
    drawOutline(outline = outline, color = color, style = Stroke(width = width.toPx() * 2f))
}

/**
 * Same drawing as innerBorder, under another name.
 */
fun DrawScope.edge(outline: Outline, color: Color, width: Dp) = innerBorder(outline, color, width)

/** 票根形狀：在左或右側的上下兩角挖出半徑 notchRadius 的凹缺；有凹缺的一側不帶圓角。 */
@Composable
fun rememberTicketShape(cornerRadius: Dp, notchRadius: Dp, flipped: Boolean): Shape =
    rememberTicketShape(cornerRadius, notchRadius, notchLeft = !flipped, notchRight = flipped)

/**
 * Pixel sizes come from the remembered density, not from the density GenericShape passes in. The
 * lambda also ignores layout direction, so left and right stay physical in right-to-left layouts.
 */
@Composable
fun rememberTicketShape(
    cornerRadius: Dp,
    notchRadius: Dp,
    notchLeft: Boolean,
    notchRight: Boolean,
): Shape {
    val density = LocalDensity.current
    return remember(density, cornerRadius, notchRadius, notchLeft, notchRight) {
        val cornerPx = with(density) { cornerRadius.toPx() }
        val notchPx = with(density) { notchRadius.toPx() }
        GenericShape { size, _ ->
            val radius = CornerRadius(cornerPx)
            // Corners on a notched side are square, so the notch cuts a sharp corner and not a
            // rounded one.
            val leftRadius = if (notchLeft) CornerRadius.Zero else radius
            val rightRadius = if (notchRight) CornerRadius.Zero else radius
            val body = Path().apply {
                addRoundRect(
                    RoundRect(
                        left = 0f,
                        top = 0f,
                        right = size.width,
                        bottom = size.height,
                        topLeftCornerRadius = leftRadius,
                        topRightCornerRadius = rightRadius,
                        bottomRightCornerRadius = rightRadius,
                        bottomLeftCornerRadius = leftRadius,
                    ),
                )
            }
            // Circles are centred on the corner points, so Difference removes only the quarter
            // inside the body. For example, a 200×80 body with notchPx 12 and notchLeft gets 12px
            // quarter bites at (0,0) and (0,80). If both flags are set there are four bites; if
            // neither, a plain rounded rectangle.
            val holes = Path().apply {
                listOfNotNull(
                    0f.takeIf { notchLeft },
                    size.width.takeIf { notchRight },
                ).forEach { x ->
                    addOval(Rect(center = Offset(x, 0f), radius = notchPx))
                    addOval(Rect(center = Offset(x, size.height), radius = notchPx))
                }
            }
            op(body, holes, PathOperation.Difference)
        }
    }
}

/** 順位文字：前綴與（可選的）後綴用 [prefixSize]，數字用 [numberSize]；顏色跟隨 Text。 */
@Composable
fun ordinalText(
    ordinal: Int,
    prefixSize: TextUnit,
    numberSize: TextUnit,
    showSuffix: Boolean,
): AnnotatedString {
    // Both strings are resolved on every call, even when the suffix is hidden.
    val prefix = stringResource(R.string.song_ordinal_prefix)
    val suffix = stringResource(R.string.song_ordinal_suffix)
    return buildAnnotatedString {
        withStyle(SpanStyle(fontSize = prefixSize)) { append(prefix) }
        withStyle(SpanStyle(fontSize = numberSize)) { append(ordinal.toString()) }
        // Ordinal 3 with showSuffix false gives the prefix at prefixSize, then "3" at numberSize.
        if (showSuffix) withStyle(SpanStyle(fontSize = prefixSize)) { append(suffix) }
    }
}

/**
 * As an expression, this when must be exhaustive; these two branches cover QueueMark. The queued
 * text formats position into the string.
 */
@Composable
fun markText(mark: QueueMark): String = when (mark) {
    QueueMark.Singing -> stringResource(R.string.ktv_mark_singing)
    is QueueMark.Queued -> stringResource(R.string.ktv_mark_queued, mark.position)
}

/** 兩位序號：不滿兩位補零（1 → "01"）。 */
fun ordinalLabel(number: Int): String = number.toString().padStart(2, '0')

/** 三條跳動的等化條；動畫關閉時停在固定相位。 */
@Composable
fun SingingBars(color: Color, modifier: Modifier) {
    // With animations disabled, no infinite transition is created.
    val animationsEnabled = rememberAnimationsEnabled()
    val phase = if (animationsEnabled) {
        rememberInfiniteTransition(label = "singing").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
            label = "singing",
        )
    } else {
        null
    }
    Spacer(
        modifier.drawBehind {
            // The phase is read inside drawBehind, so animated frames redraw without recomposing.
            // The fixed phase when disabled is 0.2.
            val p = phase?.value ?: 0.2f
            // The width is cut into five equal parts, bar, gap, bar, gap, bar, which puts the bars
            // at x = 0, 2w and 4w.
            val barWidth = size.width / 5f
            listOf(0f, 0.37f, 0.71f).forEachIndexed { index, offset ->
                val h = size.height * (abs(sin((offset + p) * Math.PI.toFloat() * 2f)) * 0.7f + 0.3f)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x = index * 2f * barWidth, y = size.height - h),
                    size = Size(barWidth, h),
                    cornerRadius = CornerRadius(barWidth / 2f),
                )
            }
        },
    )
}

/**
 * 依目前歌單風格（[LocalSongListStyle]）畫一列歌曲：霓虹、票根或歌詞版；其他風格用票根版。
 * [onClick] 為 null 時選歌格不可點；[actions] 中的 null 保留一個空動作格。
 * [pickModifier] 套在選歌格上，[number] 為順位（0 不顯示）。
 */
@Composable
fun StyledSongRow(
    song: Song,
    mark: QueueMark?,
    onClick: (() -> Unit)?,
    actions: List<SongAction?>,
    modifier: Modifier,
    pickModifier: Modifier = Modifier,
    number: Int = 0,
) {
    // Only the neon row receives number, so the lyric and ticket rows never show the ordinal.
    when (LocalSongListStyle.current) {
        SongListStyle.NEON_SIGN -> NeonSongRow(song, mark, number, onClick, actions, modifier, pickModifier)
        SongListStyle.LYRIC -> LyricSongRow(song, mark, onClick, actions, modifier, pickModifier)
        else -> TicketSongRow(song, mark, onClick, actions, modifier, pickModifier)
    }
}

/** 「插播」動作：把歌排到下一首。 */
@Composable
fun insertAction(onClick: () -> Unit): SongAction =
    SongAction(stringResource(R.string.queue_insert), KtvIcons.verticalAlignTop, onClick, hint = stringResource(R.string.ticket_next))

/**
 * 歌曲列右側的動作格：每格寬 [KtvDimens.sideButton]、與列同高，動作自己的 modifier 接在後面；
 * null 動作留一個同寬的空格，讓各列的動作欄對齊。
 */
@Composable
internal fun ActionSlots(
    actions: List<SongAction?>,
    slot: @Composable (index: Int, action: SongAction, modifier: Modifier) -> Unit,
) {
    val d = LocalKtvDimens.current
    actions.forEachIndexed { index, action ->
        val cell = Modifier.width(d.sideButton).fillMaxHeight()
        // Every slot gets the same fixed width and full height, with the action's own modifier
        // chained after. A null action becomes an empty Spacer of that size. index counts null
        // slots too.
        if (action == null) Spacer(cell) else slot(index, action, cell.then(action.modifier))
    }
}

/** 歌單磁磚：依目前歌單風格畫，[index] 決定配色。 */
@Composable
fun PlaylistTile(playlist: Playlist, name: String, onClick: () -> Unit, modifier: Modifier, index: Int) {
    // Colour depends on index, so the same playlist can look different at another position.
    when (LocalSongListStyle.current) {
        SongListStyle.NEON_SIGN -> NeonPlaylistTile(playlist, name, index, onClick, modifier)
        SongListStyle.LYRIC -> LyricPlaylistTile(playlist, name, index, onClick, modifier)
        else -> TicketPlaylistTile(playlist, name, index, onClick, modifier)
    }
}

/** 單行文字磁磚（語系、歌手）。 */
@Composable
fun LabelTile(text: String, onClick: () -> Unit, modifier: Modifier) {
    // The name stays on one line and ends in an ellipsis; the 12dp horizontal padding keeps it off
    // the tile's edges.
    KtvBlock(onClick, modifier) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp),
            style = titleStyle(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 歌名字數磁磚：字數標籤與該組歌數。 */
@Composable
fun TitleLengthRow(label: String, count: Int, onClick: () -> Unit, modifier: Modifier) {
    KtvBlock(onClick, modifier) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, style = titleStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // count goes into song_count as a format argument, under the label in the smaller
            // secondary style.
            Text(stringResource(R.string.song_count, count), style = secondaryStyle(), maxLines = 1)
        }
    }
}
