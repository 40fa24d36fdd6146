package com.pelsatia.caroke.queue

/** Load state of the media for a song. */
sealed interface LoadStatus {
    /**
     * Not resolving any song and reporting no failure.
     */
    data object Idle : LoadStatus

    /** Resolving the media for [songId]; [ahead] is an optional count reported with it. */
    data class Loading(val songId: String, val ahead: Int? = null) : LoadStatus

    /** Resolving the media for [songId] failed with [message]. */
    data class Failed(val songId: String, val message: String) : LoadStatus
}
