/*
 * Sends remote commands through RemoteDispatcher to a real QueueController and checks that bad or
 * unfulfillable commands come back as outcomes while the queue stays as it was. The playback's
 * resolve always throws, so no song loads and only queue state matters. Lookup knows only song
 * 10001.
 */
package com.pelsatia.caroke.remote

import android.app.Application
import android.os.Looper
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteDispatcherTest {
    private val song = Song("10001", "海风", "林海")
    private val playback = QueuePlayback(
        RuntimeEnvironment.getApplication(), ZhConverter.fromClasspath(), Script.HANT_TW,
        resolve = { throw IOException("no service here") },
    )
    private val dispatcher = RemoteDispatcher(
        ControllerActions(playback.controller, lookup = { n -> song.takeIf { it.id == n } }, volume = {}),
    )

    private fun handle(op: String, number: String? = null, id: String? = null, value: String? = null) =
        runBlocking { dispatcher.handle(RemoteIncoming.Command(CommandOp.fromWire(op), op, number, id, value = value)) }

    @Test
    fun failuresAreReportedNotActedOn() {
        // With nothing queued, transport commands report NothingPlaying.
        assertEquals(CommandOutcome.NothingPlaying, handle("skip"))
        assertEquals(CommandOutcome.NothingPlaying, handle("resume"))
        // An unknown op, or add without a number, is Invalid and carries the op name.
        assertEquals(CommandOutcome.Invalid("dance"), handle("dance"))
        assertEquals(CommandOutcome.Invalid("add"), handle("add"))
        assertEquals(CommandOutcome.SongNotFound("99999"), handle("add", number = "99999"))
        // A non-numeric volume value is rejected.
        assertEquals(CommandOutcome.Invalid("volume"), handle("volume", value = "loud"))

        // The first add starts at index 0, and the second waits at index 1.
        assertEquals(CommandOutcome.Added(song, 0, started = true), handle("add", number = "10001"))
        assertEquals(CommandOutcome.Added(song, 1, started = false), handle("add", number = "10001"))
        // Runs the main looper so the started song is current before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val current = playback.controller.state.value.queue.current!!
        // Only waiting entries can be removed or moved: the one singing is not found.
        assertEquals(CommandOutcome.EntryNotFound, handle("remove", id = current.key.toString()))
        assertEquals(CommandOutcome.EntryNotFound, handle("top", id = "424242"))
        // move with only an id is Invalid, while top with an unknown id is EntryNotFound.
        assertEquals(CommandOutcome.Invalid("move"), handle("move", id = "424242"))
        assertEquals(CommandOutcome.Invalid("vocal"), handle("vocal", value = "karaoke"))
        // Only the second add is waiting, so no rejected command changed the queue.
        assertEquals(1, playback.controller.state.value.queue.upcoming.size)
    }
}
