package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.pelsatia.caroke.queue.SongQueue

/** The queue marks by song id, provided to the song lists. */
internal val LocalQueueMarks = compositionLocalOf<Map<String, QueueMark>> { emptyMap() }

/** Marks for the songs in [queue]: upcoming ones numbered from 1, the current one as singing. */
internal fun queueMarks(queue: SongQueue): Map<String, QueueMark> {
    // Songs not in the queue get no entry.
    val marks = HashMap<String, QueueMark>()
    // First occurrence wins: the same song can be queued twice, and the badge
    // shows its earliest position.
    queue.upcoming.forEachIndexed { i, e -> marks.putIfAbsent(e.song.id, QueueMark.Queued(i + 1)) }
    // Runs after the upcoming loop so Singing replaces a Queued mark for the same song.
    queue.current?.let { marks[it.song.id] = QueueMark.Singing }
    return marks
}
