package com.pelsatia.caroke.brand

import kotlin.math.pow
import kotlin.math.sin

/**
 * Shared easing and progress math.
 */
internal object Ease {
    fun clamp(x: Float, lo: Float = 0f, hi: Float = 1f): Float = x.coerceIn(lo, hi)
    /**
     * Example: progress(1.5, 1, 2) = 0.5. Values outside [a, b] clamp to 0 or 1.
     */
    fun progress(t: Float, a: Float, b: Float): Float = clamp((t - a) / (b - a))

    /**
     * At k = 1, 2^-10 is still about 0.001, so the end is snapped to exactly 1.
     */
    fun outExpo(k: Float): Float = if (k >= 1f) 1f else 1f - 2f.pow(-10f * k)
    fun outCubic(k: Float): Float = 1f - (1f - k).pow(3)
    fun inCubic(k: Float): Float = k * k * k
    fun inOutCubic(k: Float): Float =
        if (k < .5f) 4f * k * k * k else 1f - (-2f * k + 2f).pow(3) / 2f
    /**
     * Returns 0 at k = 0 and 1 at k = 1, overshooting above 1 in between.
     */
    fun outBack(k: Float, s: Float = 1.70158f): Float { val x = k - 1f; return (s + 1f) * x.pow(3) + 1f + s * x.pow(2) }
    /** a single sine-shaped pulse over [at, at + dur] that fades toward its end; 0 outside that span. */
    fun bump(t: Float, at: Float, dur: Float): Float {
        // Example: u = 0.5 gives sin(π/2) × 0.5 = 0.5. The peak is about 0.58 near u ≈ 0.36.
        val u = (t - at) / dur
        return if (u < 0f || u > 1f) 0f else sin(Math.PI.toFloat() * u) * (1f - u)
    }
    fun lerp(a: Float, b: Float, k: Float): Float = a + (b - a) * k
}
