package com.pelsatia.caroke.catalog

/** Sync state for UI observation. */
sealed interface SyncState {
    data object Idle : SyncState
    /** [bytesPerSec] is the transfer rate; defaults to 0. */
    data class Running(val done: Long, val total: Long, val bytesPerSec: Long = 0) : SyncState {
        /**
         * Integer division truncates: done 1 of total 3 gives 33. A total of 0 or less gives 0
         * instead of dividing by zero.
         */
        val percent: Int get() = if (total > 0) (done * 100 / total).toInt() else 0
    }
    data class Failed(val message: String, val code: AccessCode? = null) : SyncState
    data object NotConfigured : SyncState
}
