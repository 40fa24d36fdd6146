package com.pelsatia.caroke.player

import kotlin.math.pow

/**
 * Key transposition in semitones, limited to the range [MIN]..[MAX].
 */
object KeyShift {
    /**
     * pitchFor clamps first, so +9 gives the +6 ratio, 2^(6/12) ≈ 1.414.
     */
    const val MIN = -6
    const val MAX = 6

    /** Clamps [semitones] into the supported ±6 range. */
    fun clamp(semitones: Int): Int = semitones.coerceIn(MIN, MAX)

    /** The pitch (frequency) ratio for [semitones]; 0 → 1f, +1 → ≈1.0595, −1 → ≈0.9439. */
    fun pitchFor(semitones: Int): Float = 2.0.pow(clamp(semitones) / 12.0).toFloat()
}
