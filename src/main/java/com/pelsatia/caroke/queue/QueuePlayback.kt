package com.pelsatia.caroke.queue

private const val CACHE_SCHEME = "caroke-cache"
private const val CACHE_SOURCE = "cache"
private const val HEARTBEAT_INTERVAL_MS = 15_000L
/**
 * Retry delays in milliseconds. The first attempt is immediate, then 45 s and 120 s.
 */
internal val PROFILE_RETRY_MS = longArrayOf(0L, 45_000L, 120_000L)
