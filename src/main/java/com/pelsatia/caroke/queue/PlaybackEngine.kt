package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.VocalMode

/** What the queue drives to play a song. */
interface PlaybackEngine {
    /**
     * [key] is the starting shift, which is later changed through setKeyShift in semitones.
     */
    fun play(song: Song, mode: VocalMode, key: Int)

    fun setVocalMode(mode: VocalMode)

    var paused: Boolean

    fun setKeyShift(semitones: Int)

    /** Start over from the beginning of the current song. */
    fun restart()

    fun stop()
}
