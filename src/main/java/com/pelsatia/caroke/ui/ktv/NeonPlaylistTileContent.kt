package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist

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
        // Caps the circle at 60% of the tile height so short tiles still fit; with u = 1 and
        // maxHeight = 80.dp it is min(56, 48) = 48.dp.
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
                                // These rings reach 2, 4 and 6.dp past r, outside the Box;
                                // drawBehind does not clip, so the halo spills into the
                                // surrounding padding.
                                drawCircle(
                                    tint.copy(alpha = 0.12f),
                                    radius = r + 2.dp.toPx() * i,
                                    style = Stroke(width = 3.dp.toPx()),
                                )
                            }
                            // Transparent at the centre and tinted at the edge, so the glow sits
                            // near the ring and leaves the icon readable.
                            drawCircle(
                                Brush.radialGradient(
                                    listOf(Color.Transparent, tint.copy(alpha = 0.35f)),
                                    radius = r,
                                ),
                                radius = r,
                            )
                            // Inset by 1.dp so the 2.dp stroke, centred on its radius, ends at r
                            // and stays inside the Box.
                            drawCircle(
                                tint,
                                radius = r - 1.dp.toPx(),
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        },
                contentAlignment = Alignment.Center,
            ) {
                // floorMod keeps the icon index in range even for a negative index, so -1 with six
                // icons picks the last one instead of throwing.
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
                // fill = false lets a long name shrink or take less room, so the count tag below
                // stays visible.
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
                                // Half the height as corner radius gives a pill. This sits after
                                // the top padding and before the inner padding, so the outline
                                // wraps the inner padding but not the top gap.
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
