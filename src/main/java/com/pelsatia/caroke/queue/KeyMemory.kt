package com.pelsatia.caroke.queue

import com.pelsatia.caroke.player.KeyShift

/**
 * Remembers the key shift picked per song. The value is clamped with [KeyShift.clamp]
 * on the way in.
 */
data class KeyMemory(val keys: Map<String, Int> = emptyMap()) {
    /** The remembered shift for [songId], or 0 if none is remembered. */
    fun keyFor(songId: String): Int = keys[songId] ?: 0

    /** Remember [semitones] for [songId]. A shift of 0 forgets the song. */
    fun remember(songId: String, semitones: Int): KeyMemory {
        // Clamp before the zero test, so a shift that clamps to 0 is also forgotten. The map then
        // holds only nonzero shifts, and keyFor's 0 covers the rest.
        val clamped = KeyShift.clamp(semitones)
        return copy(keys = if (clamped == 0) keys - songId else keys + (songId to clamped))
    }
}
