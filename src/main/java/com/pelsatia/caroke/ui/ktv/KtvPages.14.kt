package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R

@Composable
private fun QueuePage(ktv: KtvContext, status: String) {
    val d = LocalKtvDimens.current
    val queue = ktv.state.queue
    val rows = buildList {
        // The singing row has no number; upcoming entries are numbered from 1 in queue order.
        queue.current?.let { add(QueueRow(null, it)) }
        queue.upcoming.forEachIndexed { i, e -> add(QueueRow(i + 1, e)) }
    }
    // 1 when the singing row occupies index 0, so upcoming entries sit one row further down the
    // list.
    val nowOffset = if (queue.current != null) 1 else 0
    // Pending focus move after the queue changes; row -1 sends focus to the back button.
    var refocus by remember { mutableStateOf<QueueRefocus?>(null) }
    var cols by remember { mutableIntStateOf(1) }
    LaunchedEffect(refocus) {
        val pending = refocus ?: return@LaunchedEffect
        if (pending.row == -1) {
            // Wait one frame so the queue change is composed before focus moves. refocus is
            // cleared first so this effect does not run again for the same request.
            withFrameNanos {}
            refocus = null
            // requestFocus throws if the requester is not attached to a node, so a failure here is
            // swallowed.
            runCatching { ktv.backFocus.requestFocus() }
        }
    }
    SubPage(
        ktv,
        video = { m -> VideoColumn(ktv, status, m) },
        header = {
            TitleBlock(stringResource(R.string.ktv_queue_title, queue.upcoming.size))
            if (queue.isIdle && queue.upcoming.isNotEmpty()) {
                // Shown only when playback is idle and something is waiting; starting reuses the
                // pause toggle.
                KtvButton(
                    stringResource(R.string.queue_start),
                    Icons.Filled.PlayArrow,
                    ktv.transport.togglePause,
                    Modifier.width(d.key * 3.4f).fillMaxHeight(),
                    tone = BlockTone.SELECTED,
                )
            }
            KtvButton(
                stringResource(R.string.ktv_history),
                KtvIcons.history,
                { ktv.open("history", KtvPage.History) },
                Modifier
                    .width(d.key * 3.4f).fillMaxHeight()
                    .then(ktv.focusKey("history")),
            )
        },
    ) { m ->
        val colMin = listColumnMin()
        PagedGrid<QueueRow>(
            rows,
            ktv.entry.pageIndex,
            { v -> ktv.entry.pageIndex = v },
            d.rowHeight, colMin,
            stringResource(R.string.queue_empty),
            m,
            { cols = it },
            null,
            ktv.entry.gridState,
        ) { row, rowM, _ ->
            QueueRowItem(
                ktv, row, rowM,
                onMoveTop = { ktv.moveToTop(row.entry); refocus = plan(rows, row.entry.id, nowOffset) },
                onRemove = { ktv.removeFromQueue(row.entry) },
                topEnabled = row.number == 1,
                topFocus = remember { FocusRequester() },
                removeFocus = remember { FocusRequester() },
                removeAltFocus = null,
            )
        }
    }
}

@Composable
private fun QueueRowItem(
    ktv: KtvContext,
    row: QueueRow,
    modifier: Modifier,
    onMoveTop: () -> Unit,
    onRemove: () -> Unit,
    topEnabled: Boolean,
    topFocus: FocusRequester,
    removeFocus: FocusRequester,
    removeAltFocus: FocusRequester?,
) {
    val song = ktv.display(row.entry)
    // A null number marks the row being sung.
    val mark = row.number?.let { QueueMark.Queued(it) } ?: QueueMark.Singing
    // The row being sung gets two empty action slots.
    val actions = if (row.number == null) {
        listOf(null, null)
    } else {
        val top = SongAction(
            stringResource(R.string.ktv_move_top),
            KtvIcons.verticalAlignTop,
            onMoveTop,
            Modifier.focusRequester(topFocus),
            enabled = topEnabled,
            contentDescription = stringResource(R.string.ticket_next),
        )
        val remove = SongAction(
            stringResource(R.string.queue_remove), Icons.Filled.Delete, onRemove,
            Modifier.focusRequester(removeFocus)
                .then(if (removeAltFocus != null) Modifier.focusRequester(removeAltFocus) else Modifier),
        )
        listOf(top, remove)
    }
    // The singing row passes 0, since it has no queue number.
    StyledSongRow(song, mark, trailing = null, actions = actions, modifier = modifier, number = row.number ?: 0)
}
