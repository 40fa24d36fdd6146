/*
 * Lists every result a remote command can report. One case stands for each successful operation:
 * adding, inserting, removing, moving, transport changes, vocal mode, volume and key. Four failure
 * cases cover no current song, a missing queue entry, an unmatched song number and an invalid
 * operation string.
 */
package com.pelsatia.caroke.remote

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.VocalMode

/** Result of executing a remote command. */
sealed interface CommandOutcome {
    data class Added(val song: Song, val position: Int, val started: Boolean) : CommandOutcome

    data class Inserted(val song: Song) : CommandOutcome

    data class Removed(val song: Song) : CommandOutcome

    data class MovedToTop(val song: Song) : CommandOutcome

    data class Moved(val song: Song, val position: Int) : CommandOutcome

    data object Paused : CommandOutcome

    data object Resumed : CommandOutcome

    data class Skipped(val song: Song) : CommandOutcome

    data class Restarted(val song: Song) : CommandOutcome

    data class Vocal(val mode: VocalMode) : CommandOutcome

    data class Volume(val percent: Int) : CommandOutcome

    data class Key(val semitones: Int) : CommandOutcome

    data object NothingPlaying : CommandOutcome

    data object EntryNotFound : CommandOutcome

    data class SongNotFound(val number: String) : CommandOutcome

    data class Invalid(val op: String) : CommandOutcome
}
