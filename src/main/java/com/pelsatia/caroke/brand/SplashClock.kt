/*
 * Converts wall-clock milliseconds to splash timeline time, shifted by avDelayMs, scaled by speed
 * and moved forward by skip.
 */
package com.pelsatia.caroke.brand

/** 把牆鐘毫秒換成動畫時間軸：依 [avDelayMs] 延後起算、乘上速度、容許跳到 [skipTo]。 */
class SplashClock(
    private val avDelayMs: Long,
    private val speed: Float,
    private val skipTo: Float,
) {
    private var offset = 0f

    fun timeline(elapsedMs: Float): Float =
        offset + (elapsedMs - avDelayMs).coerceAtLeast(0f) * speed

    /** 時間軸尚未到 skipTo 時補上差值，之後的時間從該點連續推進、不倒退。 */
    fun skip(elapsedMs: Float) {
        val t = timeline(elapsedMs)
        // With skipTo 3000 and t 1000, offset grows by 2000. Once t reaches skipTo, skip does
        // nothing.
        if (t < skipTo) offset += skipTo - t
    }
}
