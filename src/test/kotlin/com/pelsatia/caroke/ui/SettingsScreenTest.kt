/*
 * Checks SettingsScreen jobs under Robolectric. The screen is composed alone into an
 * AppCompatActivity, connected to a HomeService through a saved invite, and then tapped through
 * the Compose semantics tree. Each test checks the effect in the media cache, the service's
 * received reports, the access config, the app locale or PlayerSettings. Nodes come from every
 * window that WindowManagerGlobal lists for this activity, so dialogs can be tapped too. Each tap
 * retries until a clickable showing the text appears, and it ends with settle, which measures and
 * lays out each Compose root by hand.
 */
package com.pelsatia.caroke.ui

import android.content.ContextWrapper
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import com.pelsatia.caroke.CarokeApp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.SavedInvite
import com.pelsatia.caroke.player.MediaCache
import com.pelsatia.caroke.player.PlayerSettings
import com.pelsatia.caroke.stubs.HomeService
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.SongListStyle
import java.time.Duration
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

/** The settings jobs through SettingsScreen as the classic SETTINGS tab composes it, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private lateinit var service: HomeService
    private lateinit var host: ActivityController<AppCompatActivity>
    private val activity get() = host.get()
    private val app get() = RuntimeEnvironment.getApplication() as CarokeApp

    @Before
    fun connect() {
        service = HomeService.start()
        app.access.save(SavedInvite("HQME-HQME-2345-6789", service.url))
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        host.get().setContent {
            // The change callbacks do nothing, so layout, skin and list style stay at the values
            // given.
            SettingsScreen(app.catalog, LayoutChoice.AUTO, {}, KtvSkin.DEFAULT, {}, SongListStyle.DEFAULT, {},
                onChangeInvite = {})
        }
        settle()
    }

    @After
    fun stop() {
        // Later tests must not find this window.
        host.pause().stop().destroy()
        settle()
        service.stop()
    }

    @Test
    fun storageClearEmptiesTheMediaCache() {
        val cache = MediaCache.get(app)
        val song = DataSpec.Builder().setUri(Uri.parse("https://x/1")).setKey("song-1").build()
        // Writes four bytes under the key song-1 into the app's media cache, so the clear has
        // something to remove.
        CacheWriter(CacheDataSource(cache.cache, ByteArrayDataSource(byteArrayOf(1, 2, 3, 4))), song, null, null).cache()
        click(R.string.settings_tab_library)
        // The usage line is a format string, so shows matches it whatever values fill it.
        waitFor { shows(R.string.storage_usage) }
        click(R.string.storage_clear)
        // The first tap only arms the clear.
        assertTrue(cache.cache.getCachedSpans("song-1").isNotEmpty())
        click(R.string.storage_clear_confirm)
        waitFor { shows(R.string.storage_cleared) }
        // After the confirm tap the cache holds no span for the key.
        assertTrue(cache.cache.getCachedSpans("song-1").isEmpty())
    }

    @Test
    fun deviceReportReachesTheServiceWithTheChosenIssues() {
        val issues = app.resources.getStringArray(R.array.report_issues)
        click(R.string.settings_tab_about)
        click(R.string.report_button)
        // Picks the first and third issue labels.
        click(issues[0])
        click(issues[2])
        click(R.string.report_send)
        waitFor { text(app.getString(R.string.report_sent)) != null }
        val report = service.deviceReports.single()
        // The note must join the chosen labels in order with 、 between them.
        assertEquals("${issues[0]}、${issues[2]}", report.note)
        // The skin entry is expected to print with quotes around the key, as a JSON string value
        // does.
        assertEquals("\"${KtvSkin.DEFAULT.key}\"", report.info["skin"].toString())
    }

    @Test
    fun removingTheInviteDropsTheConnection() {
        click(R.string.settings_tab_library)
        click(R.string.identity_remove)
        // The card's button opened the dialog; its confirm button carries the same label.
        clickLast(app.getString(R.string.identity_remove))
        // The invite is cleared as soon as the confirm tap runs; the no-identity text appears
        // after recomposition.
        assertEquals(null, app.access.config.value.invite)
        waitFor { text(app.getString(R.string.identity_none)) != null }
    }

    @Test
    fun languageChoiceSetsTheAppLocale() {
        click(R.string.lang_zh_cn)
        // AppCompatDelegate holds the application locales that the tap must set.
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun avDelayAndKeyResetReachPlayerSettings() {
        click(R.string.settings_tab_playback)
        // Two steps more and one step less leave one net step, which must read back as 50 ms.
        click(R.string.av_sync_more)
        click(R.string.av_sync_more)
        click(R.string.av_sync_less)
        click(R.string.settings_key_reset)
        // A new PlayerSettings reads back the values the taps stored.
        val settings = PlayerSettings(app)
        assertEquals(50L, settings.videoDelayMs)
        assertTrue(settings.keyResetEachSong)
    }

    // ---- driving the UI through the Compose semantics tree (every window: dialogs have their own)

    /** Runs the main looper; Compose lays out what changed only when asked (no frames are drawn here). */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Each root is measured and laid out by hand; the last idle runs any work that this layout
        // posted.
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // The condition is checked before any settle, and there is no initial pass as in the other
        // tests.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            settle()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<RootForTest> {
        // Reads the private mViews list of WindowManagerGlobal by reflection, to reach the root
        // view of every window, including dialogs outside the activity's decor view.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        fun roots(v: View): List<RootForTest> = if (v is RootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        // Only this test's activity and its dialogs; windows of earlier tests may still be listed.
        fun ours(v: View) = v === activity.window.decorView ||
            generateSequence(v.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
        return views.filter { ours(it) }.flatMap { roots(it) }
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * lastOrNull: when the same text appears in several places, the match found last in window and
     * tree order wins.
     */
    private fun text(s: String) = nodes().lastOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true
    }

    /** Whether a node shows the format string [id], whatever its %d/%s arguments. */
    private fun shows(id: Int): Boolean {
        // Splits the format at each positional placeholder such as %1$d or %2$s, escapes the
        // literal parts and joins them with .+, so "Used %1$s of %2$s" becomes a pattern for "Used
        // <anything> of <anything>" that must match the whole text.
        val pattern = Regex(app.getString(id).split(Regex("%\\d\\$[ds]")).joinToString(".+") { Regex.escape(it) })
        return nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { pattern.matches(it.text) } == true }
    }

    private fun click(id: Int) = click(app.getString(id))

    /** The clickable nodes (in window and tree order) that show [s]. */
    private fun clickables(s: String) = nodes().filter { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true
    }.mapNotNull { node ->
        generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
    }

    /** Clicks the first clickable showing [s], once one shows up. */
    private fun click(s: String) {
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, moving on through settle alone without sleeping.
        while (clickables(s).isEmpty() && System.currentTimeMillis() < end) settle()
        clickNode(checkNotNull(clickables(s).firstOrNull()) {
            "no \"$s\" on screen: " + nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }
        })
    }

    /**
     * Takes the last clickable, for a label that a dialog repeats on its confirm button.
     */
    private fun clickLast(s: String) = clickNode(checkNotNull(clickables(s).lastOrNull()) { "no \"$s\" on screen" })

    private fun clickNode(node: SemanticsNode) {
        // clickables has already climbed to a node with OnClick, so the action is read from the
        // node itself.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
}
