package com.pelsatia.caroke.remote

/** The stage's current state, serialized by [RemoteProtocol.state]. */
data class RemoteSnapshot(
    val now: NowSnapshot?,
    val queue: List<QueueItemSnapshot>,
    val vocal: String,
    val volume: Int,
    val skin: String,
    val key: Int = 0,
)
