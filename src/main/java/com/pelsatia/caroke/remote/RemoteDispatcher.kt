/*
 * Turns one decoded remote command into a single call on RemoteActions and reports the result as a
 * CommandOutcome. The when on op sends each command through one of three helpers. withSong finds a
 * catalog song by number, withEntry finds an upcoming queue entry by id, and playing needs a
 * current entry. Each helper returns a failure outcome before the action runs if its lookup fails.
 * RESUME and VOLUME do their own checks instead.
 */
package com.pelsatia.caroke.remote

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.KeyShift
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.queue.QueueEntry
import com.pelsatia.caroke.queue.RequestResult

/**
 * Maps a decoded remote [RemoteIncoming.Command] onto the player/queue (via [RemoteActions]) and
 * returns a typed [CommandOutcome]. An unknown op is reported as [CommandOutcome.Invalid], never a crash.
 */
class RemoteDispatcher(private val actions: RemoteActions) {

    /** Executes [command] and describes what happened. */
    suspend fun handle(command: RemoteIncoming.Command): CommandOutcome {
        // Sender name passed to request and insertNext; null when the command carries no sender.
        val from = command.from?.name
        return when (command.op) {
            null -> CommandOutcome.Invalid(command.rawOp)
            CommandOp.ADD -> withSong(command) { song ->
                when (val r = actions.request(song, from)) {
                    is RequestResult.Queued -> CommandOutcome.Added(song, r.position, started = false)
                    // A request that starts playback at once has no queue slot, so its position is
                    // reported as 0.
                    RequestResult.Started -> CommandOutcome.Added(song, position = 0, started = true)
                }
            }
            CommandOp.INSERT -> withSong(command) { song ->
                actions.insertNext(song, from); CommandOutcome.Inserted(song)
            }
            CommandOp.REMOVE -> withEntry(command) { entry ->
                actions.remove(entry.key); CommandOutcome.Removed(entry.song)
            }
            CommandOp.TOP -> withEntry(command) { entry ->
                actions.moveToNext(entry.key); CommandOutcome.MovedToTop(entry.song)
            }
            CommandOp.MOVE -> {
                val to = command.to
                if (to == null) CommandOutcome.Invalid(command.rawOp)
                else withEntry(command) { entry ->
                    actions.move(entry.key, to)
                    // The position is read again after the move and is 1-based, so an entry now
                    // first in upcoming reports 1. If the entry is no longer there, indexOfFirst
                    // gives -1 and the result is 0.
                    CommandOutcome.Moved(entry.song, actions.upcoming.indexOfFirst { it.key == entry.key } + 1)
                }
            }
            CommandOp.PAUSE -> playing { actions.pause(); CommandOutcome.Paused }
            CommandOp.RESUME -> {
                // Nothing current and nothing queued: report NothingPlaying instead of resuming.
                if (actions.current == null && actions.upcoming.isEmpty()) CommandOutcome.NothingPlaying
                else { actions.resume(); CommandOutcome.Resumed }
            }
            CommandOp.SKIP -> playing { entry -> actions.skip(); CommandOutcome.Skipped(entry.song) }
            CommandOp.RESTART -> playing { entry -> actions.restart(); CommandOutcome.Restarted(entry.song) }
            // The else branch returns from handle itself, so an unknown value skips setVocal.
            CommandOp.VOCAL -> playing {
                val target = when (command.value) {
                    "original" -> VocalMode.ORIGINAL
                    "backing" -> VocalMode.ACCOMPANIMENT
                    // With no value, the mode toggles: ORIGINAL becomes ACCOMPANIMENT, and any
                    // other mode becomes ORIGINAL.
                    null -> if (actions.vocalMode == VocalMode.ORIGINAL) VocalMode.ACCOMPANIMENT else VocalMode.ORIGINAL
                    else -> return CommandOutcome.Invalid(command.rawOp)  // unknown value is invalid
                }
                actions.setVocal(target); CommandOutcome.Vocal(target)
            }
            CommandOp.VOLUME -> {
                // Fractions are truncated and the result is clamped, for example "42.7" becomes 42
                // and "150" becomes 100. Text that does not parse as a number is Invalid. Volume
                // works even when nothing is playing.
                val pct = command.value?.toDoubleOrNull()?.toInt()?.coerceIn(0, 100)
                if (pct == null) CommandOutcome.Invalid(command.rawOp)
                else { actions.setVolume(pct); CommandOutcome.Volume(pct) }
            }
            CommandOp.KEY -> playing {
                val n = command.value?.toDoubleOrNull()?.toInt()
                if (n == null) CommandOutcome.Invalid(command.rawOp)
                else { actions.keyShift = KeyShift.clamp(n); CommandOutcome.Key(actions.keyShift) }
            }
        }
    }

    private suspend fun withSong(command: RemoteIncoming.Command, block: (Song) -> CommandOutcome): CommandOutcome {
        val n = command.number ?: return CommandOutcome.Invalid(command.rawOp)
        val song = actions.findSong(n) ?: return CommandOutcome.SongNotFound(n)
        return block(song)
    }

    private inline fun withEntry(command: RemoteIncoming.Command, block: (QueueEntry) -> CommandOutcome): CommandOutcome {
        val id = command.id ?: return CommandOutcome.Invalid(command.rawOp)
        // Ids are compared with the key's string form, and only upcoming entries are searched, so
        // the current entry never matches.
        val entry = actions.upcoming.firstOrNull { it.key.toString() == id } ?: return CommandOutcome.EntryNotFound
        return block(entry)
    }

    /**
     * When current is null, block never runs.
     */
    private inline fun playing(block: (QueueEntry) -> CommandOutcome): CommandOutcome =
        actions.current?.let(block) ?: CommandOutcome.NothingPlaying
}
