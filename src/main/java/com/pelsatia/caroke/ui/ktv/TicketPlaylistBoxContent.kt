package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist

// 卡帶 看板：一卷老卡帶（磁帶+捲輪）＋歌單名＋「A 面 N 首」
private class TicketPlaylistBoxContent(
    private val scale: Float,
    private val palette: KtvPalette,
    private val tint: Color,
    private val listPalette: KtvListPalette,
    private val name: String,
    private val playlist: Playlist,
    ) : @Composable BoxWithConstraintsScope.() -> Unit {
        @Composable
        @Suppress("CyclomaticComplexMethod")
        override fun invoke(boxScope: BoxWithConstraintsScope) {
            with(boxScope) {
                val s = scale
                // Height is capped three ways: 58dp × scale, 62% of the box height, and the height
                // whose 92:58 width fits in 30% of the box width. Example: with maxWidth 300dp,
                // 90dp wide gives about 56.7dp tall.
                val cassetteH = minOf(58.dp * s, maxHeight * 0.62f, maxWidth * 0.30f * (58f / 92f))
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp * s, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp * s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 老卡帶貼紙：磁帶本體 + 兩個捲輪
                    Canvas(modifier = Modifier.size(width = cassetteH * (92f / 58f), height = cassetteH)) {
                        // The drawing is laid out on a 92 × 58 unit grid, and k is one unit in
                        // pixels. The Canvas keeps the 92:58 ratio, so horizontal offsets scale
                        // consistently.
                        val k = size.height / 58f
                        drawRoundRect(palette.base, cornerRadius = CornerRadius(8 * k))
                        // The stroke is centred one unit in and is two units wide, so it spans
                        // 0..2 and stays inside the canvas edge.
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
                        // Reel centres sit 25 units from each side, at x 25 and 67 on the 92-wide
                        // grid. Their 12-unit radius starts at y 17, below the label strip that
                        // ends at y 14.
                        listOf(25 * k, size.width - 25 * k).forEach { cx ->
                            val c = Offset(cx, 29 * k)
                            // Order matters because each circle paints over the previous one. This
                            // leaves a one-unit tint rim, the hub, a tint ring and a base-coloured
                            // hole.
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
                        // Weight without fill lets the name take only the height it needs, leaving
                        // room for the side-A line below it.
                        FitText(name, songTitleStyle(), listPalette.ink, Modifier.weight(1f, fill = false), maxLines = 2, 0.55f)
                        // The subtitle is 70% of the secondary size, and its line height is 1.3
                        // times that.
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
