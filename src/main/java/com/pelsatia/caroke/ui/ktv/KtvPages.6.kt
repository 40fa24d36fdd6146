package com.pelsatia.caroke.ui.ktv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R

// Queue preview card: lists the current song and the upcoming songs, and opens
// the songs or queue page when the card is tapped.
@Composable
private fun QueuePreview(context: KtvContext, modifier: Modifier) {
    val queue = context.state.queue
    val entries = buildList {
        // The current song gets a null position so it shows unnumbered; entries is empty only with
        // neither a current nor an upcoming song.
        queue.current?.let { add(null to context.display(it)) }
        // Upcoming songs are numbered from 1, so three queued songs show as 1, 2, 3.
        queue.upcoming.forEachIndexed { index, entry -> add((index + 1) to context.display(entry)) }
    }
    val localContext = LocalContext.current
    val wideVideo = LocalKtvDimens.current.wideVideo
    // The title counts only upcoming songs, so a lone playing song shows zero.
    StyledQueuePreview(
        title = stringResource(R.string.ktv_queue_title, queue.upcoming.size),
        entries = entries,
        emptyText = stringResource(R.string.queue_empty),
        moreText = { more: Int -> queueMoreLabel(localContext, wideVideo, more) },
        onOpen = {
            // With the wide video layout an empty queue sends the user to the song list instead.
            if (wideVideo && entries.isEmpty()) context.open("queue-preview", KtvPage.Songs)
            else context.open("queue-preview", KtvPage.Queue)
        },
        modifier = modifier.testTag("ktv-queue-preview"),
    )
}

private fun queueMoreLabel(c: Context, wideVideo: Boolean, more: Int): String =
    c.getString(if (wideVideo) R.string.ktv_queue_more_short else R.string.ktv_queue_more, more)
