package com.pelsatia.caroke.player

/**
 * Live transfer and buffer state during playback.
 */
data class TransferStats(
    val bytesPerSec: Long = 0,
    val bufferedMs: Long = 0,
    val totalBytes: Long = 0,
    val cache: CacheProgress? = null,
    val starting: Boolean = false,
)
