package com.pelsatia.caroke.remote

/** 等待中的一首的快照。 */
data class QueueItemSnapshot(
    val id: String,
    val number: String,
    val title: String,
    val artist: String,
    val by: String?,
)
