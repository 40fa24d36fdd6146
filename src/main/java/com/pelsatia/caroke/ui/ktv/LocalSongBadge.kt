package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.pelsatia.caroke.R

/**
 * Composition-local set of song ids stored locally on this device.
 * Defaults to empty so rows that don't provide it simply render no badge.
 */
internal val LocalNasSongs = compositionLocalOf<Set<String>> { emptySet() }

/**
 * The small local-song badge drawn next to the song title for locally
 * stored songs.
 *
 * Outlined by default; pass [filled] = true to draw a solid pill in [color]
 * with the dot and label rendered in [contentColor].
 */
@Composable
internal fun LocalSongBadge(
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    contentColor: Color = Color.White,
) {
    // Dot and label share one colour, so filled badges stay readable on [color].
    val textColor = if (filled) contentColor else color
    Row(
        modifier = modifier.drawBehind {
            // Radius is half the measured height, giving fully rounded ends at any font size.
            val pill = CornerRadius(size.height / 2)
            if (filled) {
                drawRoundRect(color = color, cornerRadius = pill)
            } else {
                // The outlined style is a faint 14% tint fill under an 85% opaque 1dp stroke.
                drawRoundRect(color = color.copy(alpha = 0.14f), cornerRadius = pill)
                drawRoundRect(
                    color = color.copy(alpha = 0.85f),
                    cornerRadius = pill,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }.padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Spacer(
            Modifier
                .size((fontSize.value * 0.42f).dp)
                .drawBehind { drawCircle(color = textColor) },
        )
        // Kept to one unwrapped line so the badge never grows taller beside the title.
        Text(
            text = stringResource(R.string.badge_local),
            style = TextStyle(
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = fontSize * 1.3f,
            ),
            color = textColor,
            softWrap = false,
            maxLines = 1,
        )
    }
}
