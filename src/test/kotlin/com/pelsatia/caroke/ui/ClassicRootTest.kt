/*
 * Drives the classic layout end to end under Robolectric. Each test composes CarokeRoot or
 * InviteScreen into a bare ComponentActivity, against a HomeService started for that test. It acts
 * through the Compose semantics tree and checks the queue controller, the player or the saved
 * access config. Setup writes the layout and keyboard settings before the activity is built.
 * Teardown destroys the activity and drains the looper before it releases the app's media session
 * and stops the service. The helpers find nodes by shown text, climb to a clickable ancestor to
 * tap, and fill text fields through semantics actions, and every action ends with settle.
 */
package com.pelsatia.caroke.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.pelsatia.caroke.CarokeApp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.SavedInvite
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.queue.TransportAction
import com.pelsatia.caroke.stubs.HomeService
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LayoutSettings
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The classic layout's jobs through CarokeRoot (and InviteScreen) as MainActivity composes them, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class ClassicRootTest {
    private lateinit var service: HomeService
    private lateinit var screen: ActivityController<ComponentActivity>
    private val activity get() = screen.get()
    /**
     * The cast means the test runs with the app's own application class and uses its catalog,
     * playback and remote parts.
     */
    private val app get() = RuntimeEnvironment.getApplication() as CarokeApp
    /**
     * Queue state is changed and read through this controller directly, alongside the taps.
     */
    private val queue get() = app.playback.controller

    @Before
    fun start() {
        service = HomeService.start()
        LayoutSettings(app).choice = LayoutChoice.CLASSIC
        // The on-screen keyboard would push the song list out of the small test window.
        PhoneKeyboardSettings(app).shown = false
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    }

    @After
    fun stop() {
        // Disposes the composition and lets its last frames run, so nothing is left scheduled on the
        // UI dispatcher when Robolectric clears the looper for the next test.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One media session per process: the next test's app builds its own.
        app.playback.session.release()
        service.stop()
    }

    private fun showRoot() {
        app.access.save(SavedInvite("HQME-HQME-2345-6789", service.url))
        activity.setContent { CarokeTheme { CarokeRoot(app.catalog, app.zh, app.playback, remote = app.remote) } }
        // songCount is nullable; null counts as zero until the first load reports a positive
        // count.
        waitFor { (app.catalog.songCount.value ?: 0) > 0 }
    }

    @Test
    fun searchShowsTheMatchingSong() {
        showRoot()
        waitFor { text(app.getString(R.string.song_count, 12)) != null }
        type("lantern")
        waitFor { text(app.getString(R.string.song_count, 1)) != null && text("Paper Lanterns") != null }
    }

    @Test
    fun browseDrillsIntoASinger() {
        showRoot()
        click(R.string.nav_browse)
        click(R.string.browse_singers)
        click(R.string.region_western)
        waitFor { text("Amy Rivers") != null }
        click("Amy Rivers")
        waitFor { text("Summer Rain") != null }
        // The absence of a song from outside the singer shows that the list was narrowed.
        assertNull(text("Paper Lanterns"))
    }

    @Test
    fun aPickQueuesAndTheSnackbarInsertMovesItNext() {
        showRoot()
        // 10001 is queued first so that it becomes current; the two picks are then upcoming, Paper
        // Lanterns second, which matches the 2 in the expected message.
        queue.request(song("10001"))
        pick("summer", "Summer Rain")
        pick("lantern", "Paper Lanterns")
        val message = app.getString(R.string.queue_added, "Paper Lanterns", 2)
        waitFor { text(message) != null }
        // within climbs from the message node to the first ancestor whose subtree holds the insert
        // label, so it finds the snackbar's own action.
        clickNode(checkNotNull(within(text(message)!!, app.getString(R.string.queue_insert))))
        // After the insert, Paper Lanterns (10005) leads the upcoming list, ahead of Summer Rain
        // (10004).
        assertEquals(listOf("10005", "10004"), queue.state.value.queue.upcoming.map { it.song.id })
    }

    @Test
    fun thePlayersSkipSkipsAndRestartRestarts() {
        showRoot()
        pick("summer", "Summer Rain")
        waitFor { text(app.getString(R.string.queue_skip)) != null }
        // With Summer Rain current, 10005 is queued and playback is paused, so the restart can be
        // checked for resuming.
        queue.request(song("10005"))
        queue.handle(TransportAction.TOGGLE_PAUSE)
        settle()
        click(R.string.queue_restart)
        // Restart keeps the same song current and sets playWhenReady again.
        assertEquals("10004", queue.state.value.queue.current?.song?.id)
        assertTrue(app.playback.player.playWhenReady)
        click(R.string.queue_skip)
        // Skip then moves on to the queued 10005.
        assertEquals("10005", queue.state.value.queue.current?.song?.id)
    }

    @Test
    fun theInviteScreenRejectsABadCodeAndAcceptsAGoodOne() {
        var done = false
        // Only the invite screen is composed; onDone sets a flag so the final tap can be checked.
        activity.setContent { CarokeTheme { InviteScreen(app.access, null, onDone = { done = true }, onCancel = null) } }
        settle()
        click(R.string.invite_server_edit)
        click(R.string.invite_server_label)
        type(service.url)
        click(R.string.invite_code_label)
        type("ABCD-EFGH-JKMN-PQRS")
        click(R.string.invite_confirm)
        // The first code must be refused with the invalid message, and the second must reach the
        // start step.
        waitFor { text(app.getString(R.string.access_invite_invalid)) != null }
        click(R.string.invite_code_label)
        type("HQME-HQME-2345-6789")
        click(R.string.invite_confirm)
        waitFor { text(app.getString(R.string.invite_start)) != null }
        click(R.string.invite_start)
        assertTrue(done)
        assertEquals("HQME-HQME-2345-6789", app.access.config.value.invite?.code)
    }

    /**
     * runBlocking because catalog.song suspends; checkNotNull fails the test at once on a missing
     * number.
     */
    private fun song(number: String) = runBlocking { checkNotNull(app.catalog.song(number)).toSong() }

    /** Searches for [query] and taps the row titled [title]. */
    private fun pick(query: String, title: String) {
        type(query)
        waitFor { text(title) != null }
        click(title)
    }

    // ---- driving the UI through the Compose semantics tree

    /** Runs the looper, then lays out: with nothing drawn here, lazy lists would not remeasure for new items. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Requesting layout on each Compose root lets lazy lists measure items added since the
        // last pass; the second idle runs that pass.
        roots().forEach { (it as View).requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun waitFor(condition: () -> Boolean) {
        // The deadline is on the wall clock, with a real sleep between polls, so work outside the
        // main looper gets time to finish.
        val end = System.currentTimeMillis() + 15_000
        settle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "timed out on: " + nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            }
            Thread.sleep(20)
            settle()
        }
    }

    /**
     * A node and all its descendants, depth first, each parent before its children.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * Walks the views from the decor view and collects each Compose root, without looking inside a
     * root.
     */
    private fun roots(v: View = activity.window.decorView): List<RootForTest> = if (v is RootForTest) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()

    /**
     * Unmerged trees keep each text node separate from the clickable parent it would merge into.
     */
    private fun nodes(): List<SemanticsNode> = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * True only when one of the node's Text entries equals s exactly.
     */
    private fun SemanticsNode.says(s: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true

    private fun text(s: String) = nodes().firstOrNull { it.says(s) }

    /** The node saying [s] in the nearest ancestor of [node] that holds one. */
    private fun within(node: SemanticsNode, s: String): SemanticsNode? {
        var n: SemanticsNode? = node
        while (n != null) {
            // Searching the whole subtree at each level finds a label beside the node, not only
            // beneath it.
            all(n).firstOrNull { it.says(s) }?.let { return it }
            n = n.parent
        }
        return null
    }

    private fun click(id: Int) = click(app.getString(id))

    private fun click(s: String) = clickNode(checkNotNull(text(s)) { "no \"$s\" on screen" })

    private fun clickNode(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // The text node is usually a label inside a button, so this climbs to the first ancestor
        // with OnClick.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "nothing clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the text of the one text field on screen, then finishes it as the IME would. */
    private fun type(s: String) {
        // The first node that offers SetText is taken, so exactly one text field is assumed to be
        // on screen.
        val field = checkNotNull(nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }) { "no text field" }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s))
        settle()
        // Any IME action is then invoked as the keyboard's action key would; with none, typing
        // ends after SetText.
        nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnImeAction) != null }
            ?.let { it.config[SemanticsActions.OnImeAction].action!!.invoke() }
        settle()
    }
}
