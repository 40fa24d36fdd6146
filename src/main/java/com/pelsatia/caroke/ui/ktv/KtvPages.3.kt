package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R

// A full-width video-led band with a side panel.
@Composable
private fun HalfVideoBand(
    modifier: Modifier,
    video: @Composable (Modifier) -> Unit,
    side: @Composable (Modifier) -> Unit,
) {
    val dims = LocalKtvDimens.current
    // Resolve a concrete video height so the row’s `fillMaxHeight` children have a bound height.
    BoxWithConstraints(modifier) {
        val rowH = this@BoxWithConstraints.maxWidth
        // gap = dims.gap (between video & side)
        val colW: Dp = (rowH - dims.gap) / 2
        val videoH: Dp = colW * 0.5625f // 16:9 aspect
        Row(
            Modifier
                .fillMaxWidth()
                .height(videoH),
            horizontalArrangement = Arrangement.spacedBy(dims.gap),
            verticalAlignment = Alignment.Top,
        ) {
            // Both children use equal weights so each gets exactly colW, which keeps the video
            // slot at 16:9. Changing either weight breaks the height calculation.
            video(Modifier.weight(1f).fillMaxHeight())
            side(Modifier.weight(1f).fillMaxHeight())
        }
    }
}

// Shows the queue's current song and the next one up.
@Composable
private fun NowPlayingBlock(
    ktv: KtvContext,
    modifier: Modifier,
) {
    val q = ktv.state.queue
    KtvBlock(null, modifier = modifier) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // With no current song, the empty-queue line shows instead, and the up-next line below
            // can still appear.
            q.current?.let { entry ->
                val song = ktv.display(entry)
                Text(
                    stringResource(R.string.ktv_now_playing, song.title),
                    style = titleStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    song.singer,
                    style = secondaryStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } ?: Text(stringResource(R.string.queue_empty), style = titleStyle(), maxLines = 1)
            // Only the first upcoming entry is shown. Nothing is drawn when the queue has no
            // upcoming entries.
            q.upcoming.firstOrNull()?.let { entry ->
                val song = ktv.display(entry)
                Text(
                    stringResource(R.string.queue_up_next, "${song.title} - ${song.singer}"),
                    style = secondaryStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
