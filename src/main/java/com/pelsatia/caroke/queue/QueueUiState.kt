/*
 * Snapshot the controller publishes: the queue, the current song's vocal mode and its key shift.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.player.VocalMode

data class QueueUiState(val queue: SongQueue, val vocalMode: VocalMode, val keyShift: Int = 0)
