package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.pelsatia.caroke.catalog.Song

internal class HistoryItemContent(
    private val ktv: KtvContext,
    private val history: List<Song>,
    private val refocus: MutableState<Int?>,
    private val pageSize: MutableIntState,
) : @Composable ((Int, Song, Modifier) -> Unit) {
    @Composable
    override fun invoke(rowIndex: Int, song: Song, itemModifier: Modifier) {
        val requester = remember { FocusRequester() }
        // Keyed by song id, so the key follows the song rather than its row position.
        val focusKey = "history:" + song.id
        val onRemove =
            {
                val size = history.size
                ktv.removeHistory(song.id)
                if (size - 1 == 0) {
                    refocus.value = -1
                } else {
                    // The same index now holds the next song, and past the end it clamps: with 5
                    // songs, removing row 4 gives min(4, 3) = 3.
                    val nextIndex = rowIndex.coerceAtMost(size - 2)
                    refocus.value = nextIndex
                    // Show the page that holds the new focus target.
                    ktv.entry.pageIndex =
                        KtvPaging.pageOf(nextIndex, pageSize.intValue)
                }
            }
        HistoryRowItem(
            ktv,
            song,
            itemModifier,
            onRemove,
            ktv.focusKey(focusKey),
            requester,
            rowIndex + 1,
        )
        val target = refocus.value
        // When this row is the pending refocus target, request focus after the next frame
        LaunchedEffect(target, rowIndex) {
            if (target == null || target != rowIndex) return@LaunchedEffect
            withFrameNanos { }
            // Cleared first so focus is requested only once for this target.
            refocus.value = null
            // requestFocus throws if the requester isn't attached, and that failure is ignored.
            runCatching { requester.requestFocus() }
        }
    }
}
