package com.pelsatia.caroke.catalog

/** A snapshot of the playback state. */
data class Heartbeat(
    val songNumber: String?,
    val positionMs: Long,
    val durationMs: Long,
    val playing: Boolean,
)
