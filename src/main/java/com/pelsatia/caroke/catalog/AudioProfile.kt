/*
 * Holds a nullable vocal track value and an accompaniment gain in decibels.
 */
package com.pelsatia.caroke.catalog

data class AudioProfile(
    val vocalTrack: Int?,
    /** 伴奏增益（dB）。 */
    val accompanimentGainDb: Double,
)
