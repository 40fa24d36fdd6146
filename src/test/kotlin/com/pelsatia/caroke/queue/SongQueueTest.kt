/*
 * Checks SongQueue ordering rules: first come first sung, insertNext ahead of the waiting songs,
 * clamped moves, removal of waiting entries only, keys that are never reused, and restoring from a
 * saved list.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SongQueueTest {
    private val a = Song("1", "A", "x")
    private val b = Song("2", "B", "x")
    private val c = Song("3", "C", "x")
    private val d = Song("4", "D", "x")

    private fun SongQueue.ids() = upcoming.map { it.song.id }

    @Test
    fun requestsQueueFirstComeFirstSungAndInsertNextJumpsTheLine() {
        // The first request on an empty queue becomes current, and later ones wait in order.
        // Requesters line up with current first.
        val q = SongQueue().request(a, "amy").request(b).request(c)
        assertEquals("1", q.current?.song?.id)
        assertEquals(listOf("2", "3"), q.ids())
        assertEquals(listOf("amy", null, null), q.requesters)
        assertEquals(listOf("4", "2", "3"), q.insertNext(d).ids())
        // Idle: insertNext starts at once, ahead of the waiting songs.
        val restored = SongQueue.of(listOf(a, b))
        assertEquals("4", restored.insertNext(d).current?.song?.id)
        // Idle with songs waiting: a request goes last, then the head starts.
        val started = restored.request(c)
        assertEquals("1", started.current?.song?.id)
        assertEquals(listOf("2", "3"), started.ids())
        // Current 1 with 2 and 3 waiting takes three advances to empty.
        assertNull(started.advance().advance().advance().current)
    }

    @Test
    fun moveClampsMoveToNextAndRemoveAndKeysAreNeverReused() {
        val q = SongQueue().request(a).request(b).request(c).request(d)
        // Keys of b, c and d, the waiting entries.
        val (kb, kc, kd) = q.upcoming.map { it.key }
        // A target past the end is held at the last place, and a negative one at the first.
        assertEquals(listOf("3", "4", "2"), q.move(kb, 10).ids())
        assertEquals(listOf("4", "2", "3"), q.move(kd, -1).ids())
        // Moving an entry to where it already is, or moving an unknown key, gives back the same
        // instance.
        assertSame(q, q.move(kc, 1))
        assertSame(q, q.move(99, 0))
        assertEquals(listOf("4", "2", "3"), q.moveToNext(kd).ids())
        val removed = q.remove(kd)
        assertEquals(listOf("2", "3"), removed.ids())
        // The song being sung cannot be removed, and the queue comes back unchanged.
        assertSame(q, q.remove(q.current!!.key))
        val again = removed.request(d)
        // The new entry gets kd + 1 even though kd was removed, so a key is never handed out
        // twice.
        assertEquals(kd + 1, again.upcoming.last().key)
    }

    @Test
    fun restoredQueueKeepsRequestersOnlyWhenTheyLineUp() {
        val q = SongQueue.of(listOf(a, b), listOf("amy", null))
        // Restored entries are keyed from 1, and new requests continue the count.
        assertEquals(listOf(1L, 2L), q.upcoming.map { it.key })
        assertEquals(listOf("amy", null), q.requesters)
        // When the requester list length differs from the song list, every requester is dropped.
        assertEquals(listOf(null, null), SongQueue.of(listOf(a, b), listOf("amy")).requesters)
        assertEquals(3L, q.request(c).upcoming.last().key)
    }
}
