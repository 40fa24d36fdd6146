package com.pelsatia.caroke.remote

/** 正在唱的一首的快照。 */
data class NowSnapshot(
    val number: String,
    val title: String,
    val artist: String,
    val by: String?,
    val positionMs: Long,
    val durationMs: Long,
    val playing: Boolean,
)
