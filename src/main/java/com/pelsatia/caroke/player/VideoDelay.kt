package com.pelsatia.caroke.player

/**
 * Pure math for audio↔video sync. Positive delay makes video trail audio.
 */
object VideoDelay {
    const val MAX_MS = 1500L

    /**
     * Negative values become 0, so this delay never makes video lead audio.
     */
    fun clampMs(ms: Long): Long = ms.coerceIn(0, MAX_MS)

    /**
     * Audio-clock position to map against the video timeline with [delayUs] of lag applied.
     */
    fun shift(positionUs: Long, delayUs: Long): Long = positionUs - delayUs
}
