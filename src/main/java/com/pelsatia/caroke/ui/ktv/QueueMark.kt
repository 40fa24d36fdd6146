package com.pelsatia.caroke.ui.ktv

/**
 * How a song is marked against the queue: queued at a position, or being sung
 * right now.
 */
sealed interface QueueMark {
    /**
     * position counts from 1, the first upcoming song.
     */
    data class Queued(val position: Int) : QueueMark
    data object Singing : QueueMark
}
