package com.pelsatia.caroke.ui.ktv

import androidx.media3.common.Player
import com.pelsatia.caroke.player.TransferStats
import com.pelsatia.caroke.queue.LoadStatus
import kotlinx.coroutines.flow.StateFlow

/**
 * The UI's view onto the playback pipeline.
 */
class KtvPlaybackUi(
    val player: Player?,
    val loadStatus: StateFlow<LoadStatus>,
    val source: StateFlow<String?>,
    val transferStats: () -> TransferStats,
)
