/*
 * Runs QueuePlayback end to end, built through AppParts as the app builds it, against a
 * HomeService started on a temp copy of stubs/data. Robolectric is given an AAC decoder that
 * outputs a constant left 1000 / right -2000 tone, and an audio listener keeps the last frame in
 * lastFrame so channel and gain choices can be read back. Each test puts its playbacks in built,
 * and @After releases them, stops the service and clears the MediaCache singleton. waitFor
 * advances the main looper and real time together, so the player and the download threads move
 * forward side by side.
 */
package com.pelsatia.caroke.queue

import android.app.Application
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import com.pelsatia.caroke.AppParts
import com.pelsatia.caroke.OWNER_CODE
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.KeyShift
import com.pelsatia.caroke.player.MediaCache
import com.pelsatia.caroke.player.PlayerSettings
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.stubs.HomeService
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The queue and player jobs through QueuePlayback built as CarokeApp builds it, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QueuePlaybackTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The copy lets songs.tsv be edited without touching stubs/data.
     */
    private val service = HomeService.start(dataDir = Files.createTempDirectory("data").toFile().also { data ->
        // 10007 reaches the service 8 s after it is asked for (3 s in stubs/data), well after the app's probe.
        File("stubs/data").copyRecursively(data)
        // Only rows where song_plain.mp4 is followed by 3 change, and they get 8; every other row
        // is left as it is.
        File(data, "songs.tsv").apply { writeText(readText().replace("song_plain.mp4\t3\t", "song_plain.mp4\t8\t")) }
    })
    private val dual = Song("10001", "海风", "林海", "song_dual.mkv", 0)
    private val right = Song("10002", "夜來香的街", "陳曉雯", "song_right.mp4", 1)
    private val plain = Song("10003", "月光下的約定", "星河樂團", "song_plain.mp4", 0)

    /** The last stereo frame the audio output received (left, right). */
    @Volatile private var lastFrame = 0 to 0

    @Before
    fun host() {
        // Every Android device decodes AAC; the host gets a decoder whose output is a left 1000 / right -2000 tone.
        val aac = "exotest.audio.aac"
        // The AAC MIME type, so the player chooses this codec for the AAC tracks in the test
        // media.
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mp4a-latm") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(aac)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        ShadowMediaCodec.addDecoder(aac, ShadowMediaCodec.CodecConfig(8192, 4096) { input, out ->
            input.position(input.limit())
            // Each input buffer is consumed whole, and the output is filled with 4-byte frames of
            // left 1000 and right -2000.
            while (out.remaining() >= 4) { out.putShort(1000); out.putShort(-2000) }
        })
        // Only the last 4 bytes of each chunk written to the AudioTrack are kept, as a (left,
        // right) pair.
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            if (data.size >= 4) lastFrame = pcm(data, data.size - 4) to pcm(data, data.size - 2)
        }
    }

    /**
     * Every playback made in a test, including ones made after earlier ones were released
     * mid-test.
     */
    private val built = mutableListOf<QueuePlayback>()

    @After
    fun release() {
        built.forEach(::release)
        service.stop()
        // One media cache a process: the next test gets its own.
        MediaCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as MediaCache?)?.release()
            // Clears the static field so the next test does not find the released cache.
            it.set(null, null)
        }
    }

    /** The session and player go with the process in the app; a test ends them itself. */
    private fun release(playback: QueuePlayback) {
        playback.session.release()
        playback.karaoke.release()
    }

    /**
     * Reads a little-endian signed 16-bit sample. The low byte is masked to 0..255, the high byte
     * is shifted by 8, and toShort restores the sign: bytes 0x30, 0xF8 give 0xF830, which is
     * -2000.
     */
    private fun pcm(data: ByteArray, at: Int) = ((data[at].toInt() and 0xff) or (data[at + 1].toInt() shl 8)).toShort().toInt()

    /** CarokeApp.playback on the owner's invite of the stand-in service. */
    private fun playback(join: Boolean = true) =
        AppParts(app).apply { if (join) join(OWNER_CODE, service.url) }.playback.also { built += it }

    /**
     * Allows 60 s of real time and then fails with the description.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            // The player's clock runs no faster than the downloads beside it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Real sleep lets the download threads move between looper steps.
            Thread.sleep(10)
        }
    }

    /**
     * Id of the song now current, or null when nothing is.
     */
    private fun QueuePlayback.current() = controller.state.value.queue.current?.song?.id

    /**
     * Holds until that song is current and ExoPlayer has reached STATE_READY.
     */
    private fun QueuePlayback.playing(song: Song) =
        waitFor("${song.id} ready") { current() == song.id && karaoke.exoPlayer.playbackState == Player.STATE_READY }

    @Test
    fun aRequestedSongIsCachedPlayedAndFollowedByThePrefetchedNext() {
        val playback = playback()
        // On an idle queue the first request starts at once, and the second one waits.
        assertEquals(RequestResult.Started, playback.controller.request(plain))
        assertEquals(RequestResult.Queued(2, 1, false), playback.controller.request(right, "小美"))
        playback.playing(plain)
        playback.controller.handle(TransportAction.PAUSE) // held until the next song is in
        // The current song is in the cache by the time it plays.
        assertTrue(playback.karaoke.isCached(plain.id))
        waitFor("next prefetched") { playback.karaoke.isCached(right.id) }
        // Network bytes only, once each: the current song and the prefetched next.
        val sizes = listOf("song_plain.mp4", "song_right.mp4").sumOf { File("stubs/data/media/$it").length() }
        assertEquals(sizes, playback.transferStats().totalBytes)
        // The service saw a heartbeat for plain while it played and another after the pause.
        waitFor("heartbeats") { service.heartbeats.map { it.songNumber to it.playing }.containsAll(listOf(plain.id to true, plain.id to false)) }
        waitFor("mirror notify") { service.mirrorRequests.map { it.songNumber }.containsAll(listOf(plain.id, right.id)) }
        playback.controller.handle(TransportAction.PLAY)
        playback.playing(right)
        // The next song plays from what was prefetched during the pause.
        assertEquals("cache", playback.currentSource.value)
        // History holds the song now playing as well, newest first.
        assertEquals(listOf(right, plain), playback.controller.history.value)
    }

    @Test
    fun queuedAndUnavailableSongsShowTheirStatus() {
        val playback = playback()
        playback.controller.request(Song("10007", "听海的人", "林海"))
        // Load status shows the song as loading while the service holds it back.
        waitFor("queued") { playback.loadStatus.value == LoadStatus.Loading("10007", 0) }
        waitFor("downloaded on the service, then played") { playback.karaoke.exoPlayer.playbackState == Player.STATE_READY }
        playback.controller.insertNext(Song("10012", "阿嬤的厝", "群星"))
        playback.controller.skip()
        waitFor("failed") { playback.loadStatus.value is LoadStatus.Failed }
        // The service has no source for 10012, and its status carries the message shown here.
        assertEquals(LoadStatus.Failed("10012", "家裡的服務找不到這首歌的來源"), playback.loadStatus.value)
    }

    @Test
    fun queueEditsAndHistoryOutliveANewPlayback() {
        val first = playback()
        val c = first.controller
        val songs = listOf(plain, right, dual, Song("10005", "Paper Lanterns", "The Lanterns"))
        songs.forEach { c.request(it, "amy") }
        c.insertNext(Song("10006", "櫻花坂道", "美咲"))
        // Maps each waiting song's id to its queue key, since edits address entries by key.
        val keys = c.state.value.queue.upcoming.associate { it.song.id to it.key }
        c.move(keys.getValue("10005"), 0)
        c.moveToNext(keys.getValue(dual.id))
        c.remove(keys.getValue("10006"))
        // Trace: 10006, right, dual, 10005 becomes 10005, 10006, right, dual after the move, then
        // dual, 10005, 10006, right after moveToNext, then loses 10006.
        assertEquals(listOf(dual.id, "10005", right.id), c.state.value.queue.upcoming.map { it.song.id })
        c.skip()
        c.removeHistory(plain.id)
        built.forEach(::release)
        built.clear()

        // Without join, the new playback reads only the state the first one saved.
        val again = playback(join = false).controller
        // After the skip, dual was current. On reload it is back at the head of the waiting list,
        // and start makes it current again.
        assertEquals(listOf(dual.id, "10005", right.id), again.state.value.queue.upcoming.map { it.song.id })
        assertEquals(listOf("amy", "amy", "amy"), again.state.value.queue.requesters)
        assertEquals(listOf(dual), again.history.value)
        again.start()
        assertEquals(dual.id, again.state.value.queue.current?.song?.id)
        again.clearHistory()
        built.forEach(::release)
        built.clear()
        // The cleared history is saved too, so a third playback starts with none.
        assertEquals(emptyList<Song>(), playback(join = false).controller.history.value)
    }

    @Test
    fun mediaKeysAndTheSessionPlayerDriveTheQueue() {
        val playback = playback()
        playback.controller.request(plain)
        playback.controller.request(right)
        playback.controller.request(dual)
        playback.playing(plain)
        val session = playback.session
        val keys = MediaKeyCallback(playback.controller)
        val info = MediaSession.ControllerInfo.createTestOnlyControllerInfo("remote", 0, 0, 0, 0, false, android.os.Bundle.EMPTY)
        // A press sends key down then up and counts as handled only if both are handled.
        fun press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).all { action ->
            keys.onMediaButtonEvent(session, info, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))
        }
        val exo = playback.karaoke.exoPlayer
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        // The first play/pause pauses the song that is playing.
        assertEquals(false, exo.playWhenReady)
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY))
        assertEquals(true, exo.playWhenReady)
        // Next skips to the following song in the queue.
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_NEXT))
        playback.playing(right)
        assertTrue(playback.player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        playback.player.seekToNext()
        playback.playing(dual)
        waitFor("playing on") { exo.currentPosition > 500 }
        // More than 500 ms into the song, previous restarts the same song instead of going back.
        playback.player.seekToPrevious()
        assertTrue(exo.currentPosition < 500)
        assertEquals(dual.id, playback.current())
        // The callback does not handle volume keys.
        assertEquals(false, press(KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun theVocalSwitchTakesTheOtherTrackOrChannelWithTheServiceGain() {
        val playback = playback()
        val c = playback.controller
        val exo = playback.karaoke.exoPlayer
        // Index, among audio track groups only, of the selected group.
        fun audioTrack() = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.indexOfFirst { it.isSelected }
        c.request(dual)
        c.request(right)
        playback.playing(dual)
        // /api/audio/10001: vocal on track 0, accompaniment raised by 2.5 dB.
        waitFor("original track") { audioTrack() == 0 && lastFrame == 1000 to -2000 }
        c.toggleVocal()
        // +2.5 dB is a factor of about 1.333, so 1000 becomes 1333 and -2000 becomes -2667.
        waitFor("accompaniment track, louder") { audioTrack() == 1 && lastFrame == 1333 to -2667 }
        c.skip()
        playback.playing(right)
        // One stereo track with the voice on the right: original plays the right channel on both sides.
        waitFor("right channel") { lastFrame == -2000 to -2000 }
        c.toggleVocal()
        // Accompaniment takes the left channel instead and plays it on both sides.
        waitFor("left channel") { lastFrame == 1000 to 1000 }
        assertEquals(VocalMode.ACCOMPANIMENT, c.state.value.vocalMode)
        c.request(dual)
        c.skip()
        // dual comes back in accompaniment, the mode it was left in.
        assertEquals(VocalMode.ACCOMPANIMENT, c.state.value.vocalMode)
    }

    @Test
    fun keyShiftSetsThePitchAndIsRememberedPerSongUnlessResetEachSong() {
        val playback = playback()
        val c = playback.controller
        fun pitch() = playback.karaoke.exoPlayer.playbackParameters.pitch
        c.request(plain)
        // Two shifts of +4 would reach 8, and the result is held at 6.
        c.shiftKey(4)
        c.shiftKey(4)
        assertEquals(6, c.state.value.keyShift)
        assertEquals(KeyShift.pitchFor(6), pitch())
        // Pitch changes without changing speed.
        assertEquals(1f, playback.karaoke.exoPlayer.playbackParameters.speed)
        c.request(right)
        c.skip()
        // A song never shifted plays at pitch 1.
        assertEquals(1f, pitch())
        c.request(plain)
        c.skip()
        // Returning to plain brings back its remembered 6.
        assertEquals(6, c.state.value.keyShift)
        assertEquals(KeyShift.pitchFor(6), pitch())
        PlayerSettings(app).keyResetEachSong = true
        c.request(right)
        c.skip()
        c.shiftKey(-2)
        c.request(right)
        c.skip()
        // With reset each song on, a replay of right starts at 0 despite the -2 set before.
        assertEquals(0, c.state.value.keyShift)
        assertEquals(1f, pitch())
    }

    @Test
    fun theVideoDelaySettingReachesThePlayer() {
        val playback = playback()
        PlayerSettings(app).videoDelayMs = 300
        // The setting change reaches the player only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(300L, playback.karaoke.videoDelayMs)
        PlayerSettings(app).videoDelayMs = 5_000
        shadowOf(Looper.getMainLooper()).idle()
        // 5,000 is held at 1,500.
        assertEquals(1_500L, playback.karaoke.videoDelayMs)
    }
}
