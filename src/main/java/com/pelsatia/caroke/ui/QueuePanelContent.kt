/*
 * Renders QueuePanel from the current queue UI state, handing it the song display mapping, the
 * controller, the cloud flag and a callback that opens the player.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.queue.QueuePanel
import com.pelsatia.caroke.queue.QueueUiState

@Composable
internal fun queuePanelContent(
    modifier: Modifier,
    display: (Song) -> Song,
    showPlayer: MutableState<Boolean>,
    queue: QueueController,
    fromCloud: Boolean,
    state: State<QueueUiState>,
) {
    QueuePanel(
        state.value,
        display,
        remember(showPlayer) {
            {
                showPlayer.value = true
            }
        },
        queue,
        modifier,
        fromCloud,
    )
}
