/*
 * Checks that MarqueeQueue shows one message at a time, accepts at most MAX_PENDING waiting ones,
 * and advances only when done names the message on screen.
 */
package com.pelsatia.caroke.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MarqueeQueueTest {
    @Test
    fun oneShowsAtATimeAndAtMostFiveWait() {
        val queue = MarqueeQueue()
        // One showing plus MAX_PENDING waiting are accepted, and the next offer returns false.
        repeat(1 + MarqueeQueue.MAX_PENDING) { assertTrue(queue.offer("m$it", MarqueeStyle.SCROLL, null)) }
        assertFalse(queue.offer("too many", MarqueeStyle.CENTER, null))
        assertEquals("m0", queue.current?.text)
        assertEquals(MarqueeQueue.MAX_PENDING, queue.pendingCount)

        val first = queue.current!!.id
        queue.done(first + 100) // not the one showing: ignored
        assertEquals("m0", queue.current?.text)
        queue.done(first)
        // The id is no longer current, so the second call does nothing.
        queue.done(first) // a repeated done does not skip the next one
        assertEquals("m1", queue.current?.text)
        repeat(MarqueeQueue.MAX_PENDING) { queue.done(queue.current!!.id) }
        assertNull(queue.current)
    }
}
