package com.pelsatia.caroke.brand

/** 一次開屏的播放請求。sound 為 null 表示不播音效。 */
data class SplashRequest(
    val tagline: Tagline,
    val motion: MotionMode,
    val avDelayMs: Long,
    val sound: SplashSound?,
)
