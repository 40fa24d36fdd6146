/*
 * Tests the phone remote end to end, with RemoteHub wired as the app wires it: an access manager
 * holding an invite to the started HomeService, a catalog repository, a QueuePlayback that
 * resolves, prefetches and reports through that catalog, and the hub on top. setUp waits until the
 * catalog has songs and the hub is connected to the relay. Phone opens an okhttp WebSocket to the
 * join link, queues every message it receives and lets a test wait for a given type. tearDown
 * turns the remote off, releases the session and stops the service.
 */
package com.pelsatia.caroke.remote

import android.app.Application
import android.os.Looper
import com.pelsatia.caroke.access.AccessManager
import com.pelsatia.caroke.catalog.AndroidSqlDatabase
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.NasConfig
import com.pelsatia.caroke.catalog.SavedInvite
import com.pelsatia.caroke.catalog.contentScriptFor
import com.pelsatia.caroke.catalog.toCatalogSong
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.stubs.HomeService
import com.pelsatia.caroke.zh.ZhConverter
import java.io.File
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone remote end to end: RemoteHub built as CarokeApp builds it, the stand-in relay, a phone of okhttp. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteHubTest {
    private val service = HomeService.start()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var playback: QueuePlayback
    private lateinit var hub: RemoteHub

    @Before
    fun setUp() {
        val zh = ZhConverter.fromClasspath()
        val access = AccessManager(app, NasConfig.fromBuildConfig())
        access.save(SavedInvite("HQME-HQME-2345-6789", service.url))
        val catalog = CatalogRepository(AndroidSqlDatabase(app), zh, access.config.value, File(app.noBackupFilesDir, "catalog"))
            .also { access::onChange.set(it::reconfigure) }
        playback = QueuePlayback(
            app, zh, contentScriptFor(Locale.TAIWAN),
            resolve = { catalog.resolve(it.toCatalogSong()) },
            prefetch = { catalog.prefetch(it.toCatalogSong()) },
            heartbeat = { catalog.heartbeat(it) },
            audioProfile = { catalog.audioProfile(it.toCatalogSong()) },
        )
        hub = RemoteHub(app, catalog, playback, zh)
        hub.start()
        // Phones can only join after both the catalog has loaded and the relay link is up.
        until { (catalog.songCount.value ?: 0) > 0 && hub.ui.status.value is RemoteStatus.Connected }
    }

    @After
    fun tearDown() {
        // Disabling through prefs takes the hub off the relay before the service stops.
        hub.updatePrefs { it.copy(enabled = false) }
        playback.session.release() // one media session per process
        service.stop()
    }

    @Test
    fun phoneAddQueuesTheSongAndGetsTheStateAndAToast() {
        val phone = Phone("Amy")
        phone.send("""{"t":"cmd","op":"add","number":"10002"}""")
        // The toast names the song that started playing.
        assertEquals("開始播放《夜來香的街》", phone.next("toast").getString("text"))
        assertEquals("10002", playback.controller.state.value.queue.current?.song?.id)
        // States sent before the song starts have a null now, so they are skipped.
        val state = phone.next("state") { !it.isNull("now") }
        assertEquals("10002", state.getJSONObject("now").getString("number"))
        // by carries the name the phone joined with.
        assertEquals("Amy", state.getJSONObject("now").getString("by"))
    }

    @Test
    fun marqueeAndFxReachTheScreen() {
        val phone = Phone("Amy")
        phone.send("""{"t":"marquee","text":"  生日快樂  ","style":"danmaku"}""")
        phone.send("""{"t":"fx","kind":"heart"}""")
        until { hub.ui.marquee.value != null && hub.ui.fx.value.isNotEmpty() }
        val marquee = hub.ui.marquee.value!!
        // The text is trimmed, danmaku maps to DANMAKU and the sender is the phone.
        assertEquals(listOf("生日快樂", "DANMAKU", "Amy"), listOf(marquee.text, marquee.style.name, marquee.from?.name))
        assertEquals(listOf(FxKind.HEART to "Amy"), hub.ui.fx.value.map { it.kind to it.from?.name })
    }

    @Test
    fun settingsKickAndRotate() {
        val phone = Phone("Amy")
        hub.updatePrefs { it.copy(marqueeEnabled = false, fxVolume = 30) }
        // The prefs change is saved, so a fresh RemoteSettings reads it back.
        assertEquals(RemotePrefs(marqueeEnabled = false, fxVolume = 30), RemoteSettings(app).load())
        phone.send("""{"t":"marquee","text":"hi"}""")
        // With marquees off, the phone gets a refusal toast instead.
        assertEquals("跑馬燈已關閉", phone.next("toast").getString("text"))

        hub.kick(hub.ui.phones.value.single().phoneId)
        until { phone.closed != null }
        // A kicked phone is closed with 4001 and leaves the phone list.
        assertEquals(4001, phone.closed)
        assertEquals(emptyList<RemotePhone>(), hub.ui.phones.value)

        val before = hub.ui.status.value as RemoteStatus.Connected
        hub.rotate()
        // Rotate gives a new join link and room.
        until { (hub.ui.status.value as RemoteStatus.Connected).joinUrl != before.joinUrl }
        assertNotEquals(before.room, (hub.ui.status.value as RemoteStatus.Connected).room)
        // Phone's constructor returns once it is closed, so a refused join already has its code.
        assertEquals(4404, Phone("Bob", before.joinUrl).closed) // the old link is dead
    }

    /** Runs the main looper until [done] holds (10 s at most). */
    private fun until(done: () -> Boolean) {
        // Ten seconds of real time, with the main looper idled between real sleeps.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A phone that opened the TV's join link. */
    private inner class Phone(
        name: String,
        joinUrl: String = (hub.ui.status.value as RemoteStatus.Connected).joinUrl,
    ) : WebSocketListener() {
        /**
         * Filled on okhttp's thread and read by the test thread.
         */
        private val inbox = LinkedBlockingQueue<JSONObject>()
        @Volatile var closed: Int? = null
        private val ws: WebSocket

        init {
            val url = joinUrl.toHttpUrl().newBuilder().addQueryParameter("name", name).build()
            ws = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)
            // Returns once the hub lists a phone of this name or the socket is closed.
            until { closed != null || hub.ui.phones.value.any { it.name == name } }
        }

        /**
         * Fails if okhttp does not accept the message for sending.
         */
        fun send(text: String) = check(ws.send(text))

        /** The next message of type [t] that passes [accept]. */
        fun next(t: String, accept: (JSONObject) -> Boolean = { true }): JSONObject {
            // Messages of other types, and ones accept rejects, are taken from the inbox and lost,
            // so a later call cannot see them.
            var found: JSONObject? = null
            until {
                while (found == null) {
                    val m = inbox.poll() ?: break
                    if (m.getString("t") == t && accept(m)) found = m
                }
                found != null
            }
            return found!!
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            inbox += JSONObject(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Stores the close code the server sent, such as 4001 or 4404.
            closed = code
        }
    }
}
