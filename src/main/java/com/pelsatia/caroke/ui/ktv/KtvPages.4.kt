package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R

@Composable
private fun RowScope.NextPill(context: KtvContext, availableWidth: Dp) {
    // Draws nothing when no upcoming entry exists.
    val entry = context.state.queue.upcoming.firstOrNull() ?: return
    val song = context.display(entry.song)
    val palette = LocalKtvSkin.current.palette
    // Keyed on context so the click lambda stays the same object across recompositions.
    val onClick = remember(context) { { context.open("next-pill", KtvPage.Queue) } }
    KtvBlock(
        onClick = onClick,
        modifier =
            Modifier
                .widthIn(max = availableWidth * 0.45f)
                .fillMaxHeight()
                .testTag("ktv-next-pill")
                .then(context.focusKey("next-pill")),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(LocalKtvDimens.current.icon),
                tint = palette.icon,
            )
            // Long titles stay on one ellipsized line.
            Text(
                stringResource(R.string.queue_up_next, song.title),
                style = secondaryStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Video width follows the frame ratio of the height, but leaves room for two song columns
// and never shrinks below the left column width.
@Composable
private fun wideVideoWidth(
    maxWidth: Dp,
    maxHeight: Dp,
): Dp {
    val dimens = LocalKtvDimens.current
    val fixed = dimens.songColumnMin * 2 + dimens.gap
    // The floor wins over the cap, so the result can exceed maxWidth minus the song columns.
    // Example: songColumnMin 200, gap 16 gives fixed 416; maxWidth 1000 caps at 568; a 360dp
    // height at ratio 16/9 wants 640, so 568 is used.
    return minOf(maxHeight * dimens.videoFrameRatio, maxWidth - dimens.gap - fixed).coerceAtLeast(dimens.leftColumn)
}
