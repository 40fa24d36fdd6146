/*
 * Estimates transfer speed from byte samples timestamped by the caller, keeping only samples
 * younger than windowMs, while totalBytes counts every added byte until reset.
 */
package com.pelsatia.caroke.player

/** Rolling-window byte counter. */
class SpeedMeter(private val windowMs: Long = 3_000) {
    private val samples = ArrayDeque<Pair<Long, Long>>()
    private var total = 0L

    @Synchronized
    fun add(bytes: Long, nowMs: Long) {
        if (bytes <= 0) return
        samples.addLast(nowMs to bytes)
        total += bytes
        trim(nowMs)
    }

    @Synchronized
    fun bytesPerSec(nowMs: Long): Long {
        trim(nowMs)
        if (samples.isEmpty()) return 0
        val sum = samples.sumOf { it.second }
        // The span is at least 1 s, so an early burst isn't inflated: 500 bytes received 200 ms
        // ago gives 500 bytes/s, not 2500.
        val span = (nowMs - samples.first().first).coerceIn(1_000, windowMs)
        return sum * 1_000 / span
    }

    @Synchronized
    fun totalBytes(): Long = total

    @Synchronized
    fun reset() {
        samples.clear()
        total = 0
    }

    private fun trim(nowMs: Long) {
        while (samples.isNotEmpty() && nowMs - samples.first().first >= windowMs) {
            samples.removeFirst()
        }
    }
}
