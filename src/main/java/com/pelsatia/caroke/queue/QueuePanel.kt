package com.pelsatia.caroke.queue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.ui.CloudBadge
import com.pelsatia.caroke.ui.FocusSurface
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.SingingBars

/**
 * Pure UI for the in-session queue, rendered from a plain
 * [QueueUiState] + [QueueController].
 */
@Composable
fun QueuePanel(
    state: QueueUiState,
    display: (Song) -> Song,
    onOpenPlayer: () -> Unit,
    controller: QueueController,
    modifier: Modifier = Modifier,
    cloud: Boolean = false,
    showNowPlaying: Boolean = true,
) {
    val queue = state.queue
    // Fold the requester into the secondary line once.
    val context = LocalContext.current
    // With a requester (by), the secondary line becomes the formatted singer-plus-requester
    // string. Otherwise the displayed song is used unchanged.
    val shown: (QueueEntry) -> Song = { entry ->
        display(entry.song).let { d ->
            entry.by?.let { by ->
                d.copy(singer = context.getString(R.string.queue_requested_by, d.singer, by))
            } ?: d
        }
    }
    val list = LocalKtvSkin.current.palette.list
    // The title shows the number of upcoming songs.
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            stringResource(R.string.queue_title, queue.upcoming.size),
            style = MaterialTheme.typography.titleLarge,
        )

        queue.current?.let { nowPlaying ->
            // Now-playing header; callers can hide it with showNowPlaying.
            if (showNowPlaying) {
                Text(
                    stringResource(R.string.queue_now_playing),
                    style = MaterialTheme.typography.labelMedium,
                    color = list.singing,
                )
                FocusCard(onClick = onOpenPlayer) {
                    Row(
                        Modifier.background(list.singingBg).padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        SingingBars(list.singing, Modifier.size(18.dp))
                        SongText(shown(nowPlaying), Modifier.weight(1f))
                        if (cloud) CloudBadge(Modifier.padding(start = 8.dp))
                    }
                }
            }
        } ?: if (queue.upcoming.isNotEmpty()) {
            // Nothing playing yet — the head is the next song up.
            FocusCard(onClick = { controller.start(); onOpenPlayer() }) {
                Text(stringResource(R.string.queue_start), Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
            }
        } else Unit

        // Shown only when nothing is playing and nothing is waiting.
        if (queue.isIdle && queue.upcoming.isEmpty()) {
            Text(
                stringResource(R.string.queue_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // After a row reshuffles (move/delete), focus follows the row that took
        // the tapped slot instead of being lost when the old node is destroyed.
        // Only that one row reacts, and it waits one frame first so the
        // requested node always exists in the tree.
        val refocus = remember { mutableStateOf<Refocus?>(null) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stable keys keep each entry's remembered requesters with that entry across moves and
            // removals, not with the slot.
            itemsIndexed(queue.upcoming, key = { _, it -> it.key }) { index, entry ->
                val moveRequester = remember { FocusRequester() }
                val deleteRequester = remember { FocusRequester() }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // KTV palette: queue rows are a list of songs still waiting.
                    Text(
                        "${index + 1}", style = MaterialTheme.typography.titleMedium,
                        color = list.queued,
                        modifier = Modifier.widthIn(min = 24.dp),
                    )
                    // Lines truncate to the column width (ellipsis) so a long
                    // title/singer keeps the controls beside it instead of wrapping.
                    SongText(shown(entry), Modifier.weight(1f))
                    if (index > 0) {
                        FocusIcon(
                            Icons.Filled.KeyboardArrowUp, stringResource(R.string.queue_move_next),
                            moveRequester,
                        ) {
                            // Set before the controller call so the target is already in place
                            // when the reordered list recomposes.
                            refocus.value = Refocus(index, onMove = true)
                            controller.moveToNext(entry.key)
                        }
                    }
                    FocusIcon(
                        Icons.Filled.Delete, stringResource(R.string.queue_remove), deleteRequester,
                    ) {
                        // After this row is removed, a neighbour slides into its
                        // index (new count = size - 1, so the last valid index is size - 2).
                        refocus.value = Refocus(minOf(index, queue.upcoming.size - 2), onMove = false)
                        controller.remove(entry.key)
                    }
                }
                val target = refocus.value
                // Keyed on both target and index, so a row re-runs this when a new refocus is
                // posted or when the row itself shifts to another slot. Only the row whose current
                // index equals target.index goes on.
                LaunchedEffect(target, index) {
                    if (target == null || target.index != index) return@LaunchedEffect
                    withFrameNanos {} // let recomposition drop this row's old node
                    // Cleared before requesting, so no other row matches this target on a later
                    // recomposition.
                    refocus.value = null
                    // Row 0 has no move-up icon, so its moveRequester is never attached. A move
                    // that lands focus on index 0 uses the delete icon instead.
                    val requester = if (target.onMove && index > 0) moveRequester else deleteRequester
                    // requestFocus throws if the requester is not attached to a node yet, so a
                    // failure here just leaves focus where it is.
                    runCatching { requester.requestFocus() }
                }
            }
        }
    }
}

/** Title + secondary (singer/by) lines, each truncated to one line with an ellipsis. */
@Composable
private fun SongText(song: Song, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(song.title, style = MaterialTheme.typography.titleMedium, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Text(
            song.singer, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A full-width clickable card with rounded corners, drawn through [FocusSurface]
 * so it shows the focus indicator.
 */
@Composable
private fun FocusCard(onClick: () -> Unit, content: @Composable () -> Unit) {
    FocusSurface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
        content = content,
    )
}

/**
 * A 48dp circular icon button whose requester lets the row move focus onto it programmatically.
 */
@Composable
private fun FocusIcon(
    icon: ImageVector,
    contentDescription: String,
    requester: FocusRequester,
    onClick: () -> Unit,
) {
    FocusSurface(
        onClick = onClick,
        shape = CircleShape,
        modifier = Modifier
            .size(48.dp)
            .focusRequester(requester),
    ) {
        // 12dp padding on every side leaves a 24dp icon centred in the 48dp circle.
        Icon(icon, contentDescription, Modifier.padding(12.dp))
    }
}
