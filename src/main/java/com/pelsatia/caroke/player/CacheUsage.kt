package com.pelsatia.caroke.player

/** 快取用量：歌數與總位元組數。 */
data class CacheUsage(val songs: Int, val bytes: Long)
