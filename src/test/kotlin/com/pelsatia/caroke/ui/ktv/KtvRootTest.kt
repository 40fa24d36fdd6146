/*
 * Drives KtvRoot on a TV-sized screen under Robolectric, with a plain Application, so the test
 * builds its own catalog, queue playback and remote state, pointed at a HomeService. Setup turns
 * animations off and waits for the catalog to load before composing KtvRoot into a bare
 * ComponentActivity. Songs are queued through the controller, and the UI is driven through the
 * Compose semantics tree. Teardown destroys the activity and drains the looper, then releases the
 * session and player before stopping the service.
 */
package com.pelsatia.caroke.ui.ktv

import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.AndroidSqlDatabase
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.NasConfig
import com.pelsatia.caroke.catalog.SavedInvite
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.remote.MarqueeStyle
import com.pelsatia.caroke.remote.RemoteUiState
import com.pelsatia.caroke.stubs.HomeService
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import java.io.File
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The KTV jobs through KtvRoot composed as CarokeRoot composes it (TV layout), against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class KtvRootTest {
    private lateinit var service: HomeService
    private lateinit var catalog: CatalogRepository
    private lateinit var playback: QueuePlayback
    private lateinit var screen: ActivityController<ComponentActivity>
    private lateinit var activity: ComponentActivity
    /**
     * Held by the test so it can offer a marquee directly, as the phones would.
     */
    private val remote = RemoteUiState()
    private val app get() = RuntimeEnvironment.getApplication()
    private val controller get() = playback.controller

    @Before
    fun compose() {
        // Animations off (as the system setting does), so no endless stamp or bar animation keeps frames coming.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        service = HomeService.start()
        val zh = ZhConverter.fromClasspath()
        // Built as CarokeApp builds them, on the stand-in service's owner invite. The stream is never
        // resolved, so a picked song stays current (loading) instead of failing on this host's decoders.
        val config = ConnectionConfig(NasConfig.fromBuildConfig(), SavedInvite("HQME-HQME-2345-6789", service.url))
        catalog = CatalogRepository(AndroidSqlDatabase(app), zh, config, File(app.noBackupFilesDir, "catalog"))
        // The same Script.HANT_TW is passed to KtvRoot below.
        playback = QueuePlayback(app, zh, Script.HANT_TW, resolve = { awaitCancellation() })
        // The load is awaited before composing, so the home cards have a count to show.
        waitFor { (catalog.songCount.value ?: 0) > 0 }
        // Player, load status, current source and a transfer-stats getter, all from the same
        // playback.
        val ui = KtvPlaybackUi(playback.player, playback.loadStatus, playback.currentSource, playback::transferStats)
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = screen.get()
        activity.setContent {
            // UiLayout.KTV_TV is passed to go with the w1280dp-h720dp qualifier in the test
            // config.
            KtvRoot(catalog, zh, Script.HANT_TW, controller, ui, UiLayout.KTV_TV, {}, remote = remote)
        }
        settle()
    }

    @After
    fun stop() {
        // Nothing of this test may run on into the next ones: the activity, its last frames, the player.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        playback.session.release()
        playback.player.release()
        service.stop()
    }

    @Test
    fun homeCardsShowTheCatalogCount() {
        // The sub line is formatted with the current count, so this waits until the card shows
        // exactly that number.
        waitFor { text(app.getString(R.string.ktv_card_songs_sub, catalog.songCount.value)) != null }
    }

    @Test
    fun keyboardFindsASongByItsInitialsAndPickingQueuesIt() {
        // 10001 is picked first so that it is current, which leaves the searched song as the only
        // upcoming one.
        pick("10001")
        click(app.getString(R.string.ktv_search))
        click(app.getString(R.string.ktv_mode_abc))
        // 月光下的約定: yue guang xia ...
        listOf("Y", "G", "X").forEach { click(it) }
        click("月光下的約定")
        assertEquals(listOf("10003"), upcoming())
        // The queue button carries the upcoming count, here 1.
        click(app.getString(R.string.ktv_queue_count, 1))
        waitFor { text(app.getString(R.string.ktv_queue_title, 1)) != null && text("月光下的約定") != null }
    }

    @Test
    fun queueRowsMoveToTopAndRemoveAndHistoryClears() {
        // 10001 becomes current, so the queue button reads 3 for the three upcoming songs.
        listOf("10001", "10002", "10003", "10004").forEach { pick(it) }
        click(app.getString(R.string.ktv_queue_count, 3))
        // Rows: singing 10001, then 1: 10002, 2: 10003, 3: 10004; the first row can't move up.
        clickNth(app.getString(R.string.ktv_move_top), 1)
        assertEquals(listOf("10003", "10002", "10004"), upcoming())
        // Removing row 0 (now 10003) leaves 10002 and 10004.
        clickNth(app.getString(R.string.queue_remove), 0)
        assertEquals(listOf("10002", "10004"), upcoming())
        // History clears on the second press.
        click(app.getString(R.string.ktv_history))
        click(app.getString(R.string.ktv_history_clear))
        // The first press only arms the clear; the single history entry is still there.
        assertEquals(1, controller.history.value.size)
        click(app.getString(R.string.ktv_history_clear_confirm))
        assertTrue(controller.history.value.isEmpty())
    }

    @Test
    fun fullPlayerKeyAndVocalButtonsReachTheController() {
        pick("10001")
        pick("10002")
        // The tagged mini video opens the full player.
        clickTag(MINI_VIDEO_TAG)
        // Counts the original-key labels before any change, to compare with the count after the
        // skip.
        val originalLabels = texts(app.getString(R.string.key_original)).size
        click(app.getString(R.string.key_up))
        // One key-up tap gives a keyShift of 1.
        assertEquals(1, controller.state.value.keyShift)
        waitFor { text(app.getString(R.string.key_flash_up)) != null }
        val before = controller.state.value.vocalMode
        // Taps whichever vocal label goes with the current mode, so the test works from either
        // starting mode.
        click(app.getString(if (before == VocalMode.ORIGINAL) R.string.vocal_original else R.string.vocal_accompaniment))
        assertTrue(controller.state.value.vocalMode != before)
        // The next song within the balloon's time: the balloon goes with the old song's key.
        controller.skip()
        // Twenty settles advance two seconds of looper time.
        repeat(20) { settle() }
        // The same count of original-key labels as before shows the old song's key indicator is
        // gone.
        assertEquals(originalLabels, texts(app.getString(R.string.key_original)).size)
    }

    @Test
    fun backLeavesThePausedFullPlayer() {
        pick("10001")
        clickTag(MINI_VIDEO_TAG)
        // Paused, so the full player shows resume before back is pressed.
        playback.player.pause()
        waitFor { text(app.getString(R.string.player_resume)) != null && text(app.getString(R.string.ktv_back_to_songs)) != null }
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        // Once the back-to-songs text is gone, the full player has been left.
        assertEquals(null, text(app.getString(R.string.ktv_back_to_songs)))
    }

    @Test
    fun aMarqueeFromThePhonesShowsOverTheVideo() {
        remote.offerMarquee("生日快樂", MarqueeStyle.CENTER, null)
        waitFor { text("生日快樂") != null }
    }

    private fun pick(number: String) {
        // runBlocking because catalog.song suspends; !! fails the test at once on a missing
        // number.
        controller.request(kotlinx.coroutines.runBlocking { catalog.song(number) }!!.toSong())
        settle()
    }

    private fun upcoming() = controller.state.value.queue.upcoming.map { it.song.id }

    // ---- driving the UI through the Compose semantics tree

    // Compose lays out from its draw pass, which this host doesn't run: measure and place by hand.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        roots().forEach { it.measureAndLayoutForTest() }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // On timeout the message lists every text on screen.
            check(System.currentTimeMillis() < end) { "timed out; on screen: " + nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() } }
            Thread.sleep(20)
            settle()
        }
    }

    private fun roots(): List<RootForTest> {
        fun roots(v: View): List<RootForTest> = if (v is RootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        // waitFor in setup runs before activity is set, and its timeout message calls nodes();
        // this guard returns no roots instead of throwing on the uninitialized property.
        return if (::activity.isInitialized) roots(activity.window.decorView) else emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun texts(s: String) = nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true }

    private fun text(s: String) = texts(s).firstOrNull()

    private fun clickNth(s: String, index: Int) {
        // Waits until there are at least index + 1 matches, so the index is in range.
        waitFor { texts(s).size > index }
        press(texts(s)[index])
    }

    private fun click(s: String) = clickNth(s, 0)

    private fun clickTag(tag: String) {
        // Waits for a node carrying the tag, then presses the first such node.
        waitFor { nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
        press(nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag })
    }

    /** Clicks the node or its nearest clickable ancestor (a button's label sits inside it). */
    private fun press(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // Climbs to the first ancestor with OnClick, stopping at the root.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "nothing clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
}
