package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.R

@Composable
internal fun BoxWithConstraintsScope.LyricPlaylistTileContent(
    index: Int,
    tint: Color,
    u: Float,
    name: String,
    playlist: Playlist,
    palette: KtvListPalette,
) {
    // Decorative outlined ordinal, one-based. It is sized at 1.05× tile height and shifted down by
    // a fifth of that, so it overflows the bottom edge. Its semantics are cleared so accessibility
    // services skip it.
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
    // The end padding is wider than the start, leaving room at the end side where the ordinal
    // sits.
    Column(
        modifier = Modifier.fillMaxSize().padding(start = 16.dp * u, top = 8.dp, end = 56.dp * u, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title takes weight without filling, so it can shrink to 0.55 scale and leave space
        // for the bar and count.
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
        // Bar fill is songCount / 200, clamped to 0.05..1. For example, 50 songs gives 0.25, 300
        // gives 1, and 0 songs still shows a 0.05 sliver.
        val capacity = (playlist.songCount / 200f).coerceIn(0.05f, 1f)
        Spacer(
            modifier =
                Modifier
                    .fillMaxWidth(0.82352936f)
                    .height(4.dp)
                    .drawBehind { drawProgressBar(palette, tint, capacity) },
        )
        // Font size and line height are both scaled to 0.8 so the line spacing stays proportional.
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
    // A radius of half the height gives fully rounded ends.
    val r = CornerRadius(size.height / 2)
    drawRoundRect(palette.text.copy(alpha = 0.12f), cornerRadius = r)
    // The fill is drawn after the track so it paints over it. At capacity 1 it covers the full
    // width.
    drawRoundRect(tint, size = Size(size.width * capacity, size.height), cornerRadius = r)
}
