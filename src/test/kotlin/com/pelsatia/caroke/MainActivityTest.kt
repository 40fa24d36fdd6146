/*
 * Drives the app in Robolectric from a cold start until a phone sees the chosen song. A
 * HomeService is started for each test instance, and MainActivity is built but only set up inside
 * the test. Helpers read and act on the Compose semantics tree rather than on views. Each step
 * waits with waitFor until its condition holds or 30 seconds pass. After each test the activity is
 * torn down, the looper runs, the player session is released and the service is stopped, in that
 * order.
 */
package com.pelsatia.caroke

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.pelsatia.caroke.remote.RemoteStatus
import com.pelsatia.caroke.stubs.HomeService
import com.pelsatia.caroke.ui.PhoneKeyboardSettings
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LayoutSettings
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs end to end through MainActivity and CarokeApp, the way a user runs them, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own service.
     */
    private val service = HomeService.start()
    private val app = RuntimeEnvironment.getApplication() as CarokeApp
    /**
     * Built but not yet created, so the test can write settings before calling setup().
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java)
    private val view: View get() = screen.get().window.decorView

    @After
    fun stop() {
        screen.pause().stop().destroy()
        // Gives work posted during teardown a second of looper time before the session is
        // released.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.playback.session.release()
        service.stop()
    }

    @Test
    fun coldStartInviteLinkConnectSearchPlayAndThePhoneSeesIt() {
        // Written before setup() so that the very first composition already uses the classic
        // layout and hides the phone keyboard.
        LayoutSettings(app).choice = LayoutChoice.CLASSIC
        PhoneKeyboardSettings(app).shown = false
        screen.setup()
        assertTrue(app.splash.showing)
        waitFor { app.splash.request == null && has(app.getString(R.string.invite_title)) }

        // Delivered with newIntent to the running activity, the way an opened invite link arrives.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("caroke://invite?code=$OWNER_CODE&server=${service.url}")))
        waitFor { has(OWNER_CODE) && has(app.getString(R.string.invite_server_summary, service.url)) }
        click(app.getString(R.string.invite_confirm))
        waitFor { has(app.getString(R.string.invite_start)) }
        click(app.getString(R.string.invite_start))

        waitFor { has(app.getString(R.string.song_count, 12)) }
        // A phone joins the room the TV shows.
        waitFor { app.remote.ui.status.value is RemoteStatus.Connected }
        val phone = LinkedBlockingQueue<JSONObject>()
        // The join URL gets a name query parameter, so the socket joins as a named phone.
        val url = (app.remote.ui.status.value as RemoteStatus.Connected).joinUrl.toHttpUrl().newBuilder()
            .addQueryParameter("name", "Amy").build()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { phone += JSONObject(text) }
        })
        waitFor { app.remote.ui.phones.value.isNotEmpty() }
        type("lantern")
        waitFor { has("Paper Lanterns") }
        click("Paper Lanterns")
        // Queued as the current song, resolved through the service and handed to the player.
        waitFor {
            app.playback.controller.state.value.queue.current?.song?.id == "10005" &&
                app.playback.currentSource.value != null && app.playback.player.mediaItemCount > 0
        }

        var now: JSONObject? = null
        // Messages are skipped until a state message with a non-null now field arrives; poll
        // returns null on an empty queue, so that look simply tries again.
        waitFor { phone.poll()?.takeIf { it.getString("t") == "state" && !it.isNull("now") }?.let { now = it.getJSONObject("now") }; now != null }
        assertEquals("10005", now!!.getString("number"))
        // 1000 is the normal WebSocket close code.
        socket.close(1000, null)
    }

    // ---- the screen, through the Compose semantics tree as the UI tests drive it

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            // Nothing is drawn here, so lazy lists and BoxWithConstraints lay out only when asked.
            composeRoots(view).forEach { (it as View).requestLayout() }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // On timeout, the failure message lists every text on screen.
            check(System.currentTimeMillis() < end) { "timed out; on screen: " + screenTexts(view) }
            Thread.sleep(20)
        }
    }

    private fun has(s: String) = s in screenTexts(view)

    private fun node(s: String): SemanticsNode = checkNotNull(semanticsNodes(view).firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true
    }) { "no \"$s\" on screen" }

    private fun click(s: String) {
        var n: SemanticsNode? = node(s)
        // Walks up from the text node to the nearest ancestor with a click action, because the
        // text node itself may carry no click action.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "nothing clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Replaces the text of the one text field on screen, then finishes it as the IME would. */
    private fun type(s: String) {
        val nodes = semanticsNodes(view)
        // Only the first node with SetText is used, so the screen must show exactly one text
        // field.
        nodes.first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s))
        // One pass of waitFor lets the new text recompose before the IME action is looked up.
        waitFor { true }
        semanticsNodes(view).firstOrNull { it.config.getOrNull(SemanticsActions.OnImeAction) != null }
            ?.let { it.config[SemanticsActions.OnImeAction].action!!.invoke() }
    }
}
