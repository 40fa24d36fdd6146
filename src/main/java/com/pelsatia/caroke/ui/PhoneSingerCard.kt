/*
 * Draws a fixed-height singer card for the phone grid, choosing background, focus treatment,
 * avatar ring and text styling from the song list style and skin read from composition locals.
 * PhoneSingerCard works out shared values once (palette, the tile colour for this index, the
 * avatar pixel size, the card shape). It passes them into the background and focusDraw lambdas
 * given to FocusCell, which receive the focused flag and outline, and into Avatar, which shows a
 * round photo or a coloured initial. The 0.64 fraction sets the ticket notches, the dashed divider
 * and the column weights, so all three line up. The song count line is shown only when the count
 * is above zero.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Singer
import com.pelsatia.caroke.catalog.SingerImages
import com.pelsatia.caroke.ui.ktv.FocusCell
import com.pelsatia.caroke.ui.ktv.KtvListPalette
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.LocalSongListStyle
import com.pelsatia.caroke.ui.ktv.SongListStyle
import com.pelsatia.caroke.ui.ktv.edge
import com.pelsatia.caroke.ui.ktv.glow
import com.pelsatia.caroke.ui.ktv.innerBorder

// 網格歌手卡：票根 / 霓虹 / 歌詞等款式由 SongListStyle 分派。

/** 手機歌手卡固定高度。 */
val PhoneSingerCardHeight = 168.dp

/**
 * 手機歌手卡。
 *
 * 上下分塊 0.64 / 0.36：上半頭像、下半姓名 + 歌數。依款式：
 * - 票根：紙色 + 兩側穿孔 + 虛線分隔；焦點向內框。
 * - 霓虹：依色票漸層暗底 + 邊框；焦點白框 + 外發光。
 * - 歌詞：色塊底 + 上方漸層；焦點內框。
 *
 * [singer] 照片（見 [rememberSingerImage]）缺 → 姓名首字色塊。
 */
@Composable
fun PhoneSingerCard(
    singer: Singer,
    name: String,
    images: SingerImages,
    index: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Palette and style come from composition locals, so changing the skin or list style
    // recomposes every card with new colours and drawing branches.
    val palette = LocalKtvSkin.current.palette
    val list = palette.list
    val style = LocalSongListStyle.current
    // The tile colour depends on the grid index, so neighbouring cards can differ; it tints the
    // neon background, edge, glow, count capsule, name halo and avatar ring.
    val tile = list.tile(index)
    val stub = style == SongListStyle.TICKET
    // One fraction serves the shape notches, the dashed line's y and the top box weight; on the
    // 168dp card the split falls near 107.5dp (168 × 0.64).
    val perforationAt = 0.64f
    val avatar = 78.dp
    val density = LocalDensity.current
    // Converted to whole pixels for rememberSingerImage, e.g. 78dp at density 2.0 gives 156px; a
    // null result makes Avatar draw the initial instead.
    val avatarPx = density.run { avatar.roundToPx() }
    val photo = rememberSingerImage(images, singer, avatarPx)

    // Both shapes use an 18dp corner; only the ticket shape adds 9dp-radius notches at the divider
    // height.
    val shape = if (stub) rememberStubShape(18.dp, 9.dp, perforationAt) else RoundedCornerShape(18.dp)
    // Only the ticket style uses the dark ink colour meant for paper; every other style uses the
    // list's ordinary text colour.
    val ink = when (style) {
        SongListStyle.TICKET -> list.ink
        else -> list.text
    }
    val inkSub = if (stub) list.inkSub else list.subtext

    // The card keeps no focus state of its own; FocusCell passes the focused flag and outline into
    // both draw lambdas.
    FocusCell(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(PhoneSingerCardHeight),
        shape = shape,
        focusDraw = { focused, outline ->
            if (focused && style == SongListStyle.NEON_SIGN) {
                // Only the neon style adds an outer glow on focus, in the tile colour at 70% alpha
                // with a 10dp spread.
                glow(outline, tile.copy(alpha = 0.7f), 10.dp)
            }
        },
        background = { focused, outline ->
            when (style) {
                SongListStyle.TICKET -> {
                    drawRect(color = if (focused) list.paperFocus else list.paper)
                    // 分隔：穿孔虛線。
                    val yPerf = size.height * perforationAt
                    // The dash stops 12dp from each side, which clears the 9dp-radius notches
                    // centred on the edges; dashes are 6dp on, 4dp off, 1.5dp thick.
                    drawLine(
                        color = list.perforation,
                        start = Offset(12.dp.toPx(), yPerf),
                        end = Offset(size.width - 12.dp.toPx(), yPerf),
                        strokeWidth = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                    )
                    // 焦點：向內框。
                    if (focused) innerBorder(outline, list.paperFocusEdge, 3.dp)
                }
                SongListStyle.NEON_SIGN -> {
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(
                                if (focused) {
                                    // When focused the top stop is the tile darkened 15% toward
                                    // black at 50% alpha, fading to 18%; unfocused it runs from
                                    // 20% down to 4%, so focus makes the whole plate stronger.
                                    lerp(tile, Color.Black, 0.15f).copy(alpha = 0.5f)
                                } else {
                                    tile.copy(alpha = 0.2f)
                                },
                                tile.copy(alpha = if (focused) 0.18f else 0.04f),
                            ),
                        ),
                    )
                    // Focus swaps the half-alpha 1.5dp tile edge for a solid white 3dp edge.
                    edge(outline, if (focused) Color.White else tile.copy(alpha = 0.5f), if (focused) 3.dp else 1.5.dp)
                }
                SongListStyle.LYRIC -> {
                    // A top wash is drawn over the block: the first palette gradient colour at 22%
                    // alpha fades to transparent by 55% of the card height.
                    drawRect(color = if (focused) palette.focus else palette.block)
                    // 上方漸層：色票首色淡出。
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(list.gradient.first().copy(alpha = 0.22f), Color.Transparent),
                            startY = 0f,
                            endY = size.height * 0.55f,
                        ),
                    )
                    // The lyric style's focus border is 2dp, thinner than the 3dp used by the
                    // ticket and default styles.
                    if (focused) innerBorder(outline, palette.focusEdge, 2.dp) else edge(outline, palette.blockEdge, 1.dp)
                }
                else -> {
                    // Any other style gets a plain block and 3dp inner border on focus.
                    drawRect(color = if (focused) palette.focus else palette.block)
                    if (focused) innerBorder(outline, palette.focusEdge, 3.dp) else edge(outline, palette.blockEdge, 1.dp)
                }
            }
        },
    ) {
        // Both halves are weighted 0.64 and 0.36, so together they fill the card height less the
        // 4dp bottom padding inside the lower half.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── 上半：頭像 ──
            Box(
                modifier = Modifier
                    .weight(perforationAt)
                    .padding(top = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The tile colour is passed as the tint, so the avatar ring and fallback match
                // this card's background.
                Avatar(photo = photo, name = name, avatar = avatar, style = style, list = list, tint = tile)
            }

            // ── 下半：姓名 + 歌數 ──
            Column(
                modifier = Modifier
                    .weight(1f - perforationAt)
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // 姓名（霓虹加字發光；歌詞款改字漸層）；maxLines = 1，過長以省略號截斷。
                val nameShadow = if (style == SongListStyle.NEON_SIGN) {
                    // A zero offset makes the blur a halo all around the glyphs instead of a drop
                    // shadow.
                    Shadow(color = tile.copy(alpha = 0.6f), offset = Offset.Zero, blurRadius = 14f)
                } else {
                    null
                }
                // One line of 21sp keeps the lower half the same height for every name.
                val nameStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Black, shadow = nameShadow, lineHeight = 21.sp)
                if (style == SongListStyle.LYRIC) {
                    // The three stops sit at 0, 0.5 and 1 and the first two match, so the name
                    // stays plain text colour across its left half and then blends into the last
                    // palette colour.
                    Text(
                        text = name,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = nameStyle.copy(
                            brush = Brush.horizontalGradient(listOf(list.text, list.text, list.gradient.last())),
                        ),
                    )
                } else {
                    Text(
                        text = name,
                        color = ink,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = nameStyle,
                    )
                }

                // A count of zero or less hides the line, leaving the name centred alone in the
                // lower half.
                if (singer.songCount > 0) {
                    val metaStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.05.sp, lineHeight = 15.sp)
                    val countText = stringResource(R.string.song_count, singer.songCount)
                    when (style) {
                        // 霓虹：歌數膠囊（tile 描框 + 同色字）。
                        SongListStyle.NEON_SIGN -> Text(
                            text = countText,
                            modifier = Modifier
                                .padding(top = 3.dp)
                                .drawBehind {
                                    // The corner radius is half the height, so the stroke forms a
                                    // pill; drawBehind sits after the 3dp top padding and before
                                    // the 8dp side padding, so the outline wraps the text plus its
                                    // side padding but not the top gap.
                                    drawRoundRect(
                                        color = tile,
                                        cornerRadius = CornerRadius(size.height / 2, size.height / 2),
                                        style = Stroke(width = 1.2.dp.toPx()),
                                    )
                                }
                                .padding(horizontal = 8.dp, vertical = 0.dp),
                            color = tile,
                            softWrap = false,
                            maxLines = 1,
                            style = metaStyle,
                        )
                        // 其他款：歌數一行。
                        else -> Text(
                            text = countText,
                            modifier = Modifier.padding(top = 2.dp),
                            color = inkSub,
                            softWrap = false,
                            maxLines = 1,
                            style = metaStyle,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 歌手頭像 —— 外環依款式裝飾；照片裁成圓形，缺照片則以色塊 + 姓名首字代替。
 */
@Composable
private fun Avatar(
    photo: ImageBitmap?,
    name: String,
    avatar: Dp,
    style: SongListStyle,
    list: KtvListPalette,
    tint: Color,
) {
    // 外環畫進容器本體 —— 容器 = 頭像大小。
    val ringDraw = Modifier.size(avatar).drawBehind {
        // For a 78dp box the radius is 39dp; strokes are centred on it, so half of each stroke
        // width falls outside the box. The lyric ring repeats the first gradient colour at the end
        // of the sweep so it has no seam at the start angle.
        val radius = size.minDimension / 2f
        when (style) {
            // 票根：墨色實線環。
            SongListStyle.TICKET -> drawCircle(
                color = list.ink.copy(alpha = 0.85f),
                radius = radius,
                style = Stroke(width = 2.dp.toPx()),
            )
            // 霓虹：層層發光圈 + 實邊。
            SongListStyle.NEON_SIGN -> {
                // Three faint rings at radius plus 2, 4 and 6dp (41, 43, 45dp for a 78dp avatar),
                // each 3dp wide at 14% alpha, overlap into a soft outward glow.
                for (i in 1..3) {
                    drawCircle(tint.copy(alpha = 0.14f), radius + 2.dp.toPx() * i, style = Stroke(width = 3.dp.toPx()))
                }
                drawCircle(tint, radius, style = Stroke(width = 2.5.dp.toPx()))
            }
            // 歌詞：色票環狀漸層。
            SongListStyle.LYRIC -> drawCircle(
                brush = Brush.sweepGradient(list.gradient + list.gradient.first()),
                radius = radius,
                style = Stroke(width = 3.dp.toPx()),
            )
            // 其他：淡色細環。
            else -> drawCircle(
                color = list.subtext.copy(alpha = 0.4f),
                radius = radius,
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
    }
    // The photo area is 70dp inside the 78dp ring box, leaving a 4dp gap on each side between
    // photo and ring.
    Box(modifier = ringDraw, contentAlignment = Alignment.Center) {
        // 照片區比外環小 8dp，裁成圓形。
        val photoBox = Modifier.size(avatar - 8.dp).clip(CircleShape)
        if (photo != null) {
            Image(bitmap = photo, contentDescription = null, modifier = photoBox, contentScale = ContentScale.Crop)
        } else {
            // Each branch of the when below assigns both values exactly once, which Kotlin checks
            // before they are used.
            val fallbackBrush: Brush
            val fallbackText: Color
            when (style) {
                SongListStyle.TICKET -> {
                    // 票根：墨色漸層色塊。
                    fallbackBrush = Brush.linearGradient(listOf(list.ink, lerp(list.ink, list.accent3, 0.35f)))
                    fallbackText = list.paper
                }
                SongListStyle.NEON_SIGN -> {
                    // 霓虹：色片內發亮首字。
                    fallbackBrush = Brush.radialGradient(
                        listOf(tint.copy(alpha = 0.05f), tint.copy(alpha = 0.35f)),
                    )
                    // White text with a tinted halo on a faint radial tint that gets stronger
                    // toward the edge.
                    fallbackText = Color.White
                }
                // Every palette gradient colour at 55% alpha, with the normal text colour for the
                // initial.
                SongListStyle.LYRIC -> {
                    // 歌詞：色票淡底首字。
                    fallbackBrush = Brush.linearGradient(list.gradient.map { it.copy(alpha = 0.55f) })
                    fallbackText = list.text
                }
                else -> {
                    // A faint subtext gradient from 30% to 15% alpha.
                    fallbackBrush = Brush.linearGradient(
                        listOf(list.subtext.copy(alpha = 0.3f), list.subtext.copy(alpha = 0.15f)),
                    )
                    fallbackText = list.text
                }
            }
            // photoBox is already clipped to a circle, so the rectangle drawn behind shows as a
            // disc.
            Box(modifier = photoBox.drawBehind { drawRect(fallbackBrush) }, contentAlignment = Alignment.Center) {
                // Surrounding whitespace is trimmed first; an empty or blank name leaves only the
                // coloured disc.
                Text(
                    text = name.trim().take(1),
                    color = fallbackText,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        shadow = if (style == SongListStyle.NEON_SIGN) {
                            // The neon initial gets a tint-coloured halo with an 18 blur.
                            Shadow(color = tint, offset = Offset.Zero, blurRadius = 18f)
                        } else {
                            null
                        },
                        lineHeight = 34.sp,
                    ),
                )
            }
        }
    }
}

/** 票根形：圓角矩形，左右兩側於 [at] 高度挖出半圓穿孔。 */
@Composable
private fun rememberStubShape(corner: Dp, hole: Dp, at: Float): Shape {
    val density = LocalDensity.current
    // Pixel sizes are computed once per density and argument set; GenericShape then builds the
    // path again for each size it is asked for.
    return remember(density, corner, hole, at) {
        val cornerPx = density.run { corner.toPx() }
        val holePx = density.run { hole.toPx() }
        GenericShape { size, _ ->
            val base = Path().apply { addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(cornerPx))) }
            val yPerf = size.height * at
            val cuts = Path().apply {
                // The rectangle is centred on the left edge, so only the right half of the circle
                // lies inside the card and a half-disc notch is removed.
                addOval(Rect(Offset(0f, yPerf), holePx))
                addOval(Rect(Offset(size.width, yPerf), holePx))
            }
            // Subtracting the two circles from the rounded rectangle gives the notched outline
            // used for clipping and for the outline passed to the draw lambdas.
            op(base, cuts, PathOperation.Difference)
        }
    }
}
