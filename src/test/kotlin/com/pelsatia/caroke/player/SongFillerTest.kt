/*
 * Drives a song filler against a scripted upstream and checks three things: retries after
 * transient HTTP errors, a permanent stop after a client error, and that cache eviction spares
 * protected keys. Every test shares one MediaCache capped at 4,000 bytes and one 1,000-byte
 * payload. SongFiller takes the cache, an upstream factory, a completion callback and a list
 * holding 1L, and setCurrent starts the work. The filler finishes off the test thread, so each
 * test polls with await before it asserts.
 */
package com.pelsatia.caroke.player

import android.app.Application
import android.net.Uri
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SongFillerTest {
    /**
     * Four 1,000-byte songs reach the cap, so the fifth fill in the eviction test goes past it and
     * something must be dropped.
     */
    private val cache = MediaCache(RuntimeEnvironment.getApplication(), maxBytes = 4_000)
    private val bytes = ByteArray(1_000) { it.toByte() }

    /** Upstream that answers [codes] in turn (an HTTP error each), then the bytes. */
    private fun upstream(opens: AtomicInteger, vararg codes: Int) = DataSource.Factory {
        val source = ByteArrayDataSource(bytes)
        object : DataSource by source {
            override fun open(dataSpec: DataSpec): Long {
                // The shared counter indexes into codes across every source the factory makes.
                // While it is inside codes, open throws that code; after that it opens the real
                // bytes. With 503, 429, opens 0 and 1 fail and open 2 succeeds.
                val code = codes.getOrNull(opens.getAndIncrement()) ?: return source.open(dataSpec)
                throw HttpDataSource.InvalidResponseCodeException(code, null, null, emptyMap(), dataSpec, ByteArray(0))
            }
        }
    }

    private fun await(condition: () -> Boolean) {
        // Gives up quietly after 5 s of real time, and the assertions that follow report the
        // failure.
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun transientErrorsAreRetriedUntilTheSongIsCached() {
        val opens = AtomicInteger()
        val completed = CopyOnWriteArrayList<String>()
        val filler = SongFiller(cache, upstream(opens, 503, 429), { completed += it }, listOf(1L))
        filler.setCurrent(SongFiller.Job("001", Uri.parse("http://host/001")))
        await { completed.isNotEmpty() }
        assertEquals(listOf("001"), completed)
        assertTrue(cache.isComplete("001"))
        // Two failed opens plus the one that succeeded.
        assertEquals(3, opens.get())
        assertNull(filler.failure("001"))
    }

    @Test
    fun aClientErrorIsPermanentAndStopsRetrying() {
        val opens = AtomicInteger()
        val filler = SongFiller(cache, upstream(opens, 404), {}, listOf(1L))
        filler.setCurrent(SongFiller.Job("002", Uri.parse("http://host/002")))
        await { filler.failure("002") != null }
        // Leaves room for a retry, if one were scheduled, to show up in opens before the count is
        // checked.
        Thread.sleep(50)
        assertNotNull(filler.failure("002"))
        assertEquals(1, opens.get())
        assertFalse(cache.isComplete("002"))
        // Setting the song again gives it a fresh budget.
        filler.setCurrent(SongFiller.Job("002", Uri.parse("http://host/002")))
        assertNull(filler.failure("002"))
    }

    @Test
    fun evictionKeepsTheProtectedCurrentAndNextSongs() {
        fun fill(key: String) {
            Thread.sleep(2) // a later fill is touched later
            // Writes the whole payload under the key straight through the cache, without
            // SongFiller, so eviction is exercised on the cache alone.
            CacheWriter(
                CacheDataSource(cache.cache, ByteArrayDataSource(bytes)),
                DataSpec.Builder().setUri("http://host/$key").setKey(key).build(), null, null,
            ).cache()
        }
        fill("current")
        fill("next")
        fill("old")
        // Protection is set after current, next and old are filled. Then new and newer bring the
        // total to 5,000 bytes, and old, the unprotected entry touched longest ago, is the one
        // evicted.
        cache.protect(setOf("current", "next"))
        fill("new")
        fill("newer")
        assertTrue(cache.isComplete("current"))
        assertTrue(cache.isComplete("next"))
        assertFalse(cache.isComplete("old"))
        assertTrue(cache.isComplete("newer"))
    }
}
