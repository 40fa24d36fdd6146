/*
 * Exposes QueuePlayback.transferStats through a named supplier type.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.player.TransferStats
import com.pelsatia.caroke.queue.QueuePlayback

internal fun interface ClassicRootTransferStats : () -> TransferStats {
    override fun invoke(): TransferStats
}

/**
 * The statistics are fetched from playback again on every invocation rather than captured once.
 */
internal fun ClassicRootTransferStats(
    playback: QueuePlayback,
): ClassicRootTransferStats = ClassicRootTransferStats { playback.transferStats() }
