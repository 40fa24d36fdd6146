/*
 * Hosts the whole app in one activity, taking shared objects from CarokeApp and composing either
 * the invite screen or the main root, with the branded splash overlay and update dialog drawn
 * above both. Invite links from the launch intent and from later intents are parsed into the
 * inviteLink flow, which composition observes alongside the access config. The overlay reports its
 * progress into splash.homeProgress, which scales the content beneath it. Non-volume key presses
 * go to the splash while it shows, and playback is paused only when the activity is really
 * finishing.
 */
package com.pelsatia.caroke

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.pelsatia.caroke.brand.SplashOverlay
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.InviteLink
import com.pelsatia.caroke.queue.TransportAction
import com.pelsatia.caroke.ui.CarokeRoot
import com.pelsatia.caroke.ui.CarokeTheme
import com.pelsatia.caroke.ui.InviteScreen
import com.pelsatia.caroke.ui.UiScale
import com.pelsatia.caroke.update.UpdateDialog
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : AppCompatActivity() {
    private val app get() = application as CarokeApp
    /**
     * Pending invite shared between handleInvite and composition; null means none, and the invite
     * screen's close action resets it to null.
     */
    private val inviteLink = MutableStateFlow<InviteLink?>(null)

    override fun attachBaseContext(newBase: Context) {
        // Every resource lookup in this activity goes through the wrapped context, since it
        // replaces the base before anything else runs.
        super.attachBaseContext(UiScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Drop the system splash right away; the branded overlay takes over from here.
        installSplashScreen().setOnExitAnimationListener { it.remove() }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val splash = app.splash
        splash.onColdStart()
        // Invite links arriving with this launch are consumed before first composition.
        if (savedInstanceState == null) handleInvite(intent)
        setContent {
            CarokeTheme {
                val config by app.access.config.collectAsState()
                val invite by inviteLink.collectAsState()
                val rootDismissed = rememberSaveable { mutableStateOf(false) }
                val connected = config.mode != ConnectionConfig.Mode.NONE
                // The invite screen wins whenever any of these holds, e.g. connected with no
                // invite and not dismissed gives false, so the root shows; a fresh link forces
                // true even when connected.
                val showInvite = !connected || invite != null || rootDismissed.value
                // The root sits scaled slightly under the splash and eases up to full size as it hides.
                Box(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.fillMaxSize().graphicsLayer {
                        // homeProgress 0 gives scale 1.03, 0.5 gives 1.015, and 1 gives exactly
                        // 1.0.
                        val s = 1.03f - 0.03f * splash.homeProgress
                        scaleX = s; scaleY = s
                    }) {
                        if (showInvite) {
                            // Cancel is offered only when already connected. One invite screen, either path.
                            val close = { inviteLink.value = null; rootDismissed.value = false }
                            InviteScreen(
                                access = app.access,
                                link = invite,
                                onDone = close,
                                onCancel = if (connected) close else null,
                            )
                        } else {
                            // A changed config throws away the root subtree and its remembered
                            // state and builds it anew against the new connection.
                            key(config) {
                                // Remembered so the root gets the same lambda on each
                                // recomposition rather than a new one.
                                val dismiss = remember(rootDismissed) { { rootDismissed.value = true } }
                                CarokeRoot(app.catalog, app.zh, app.playback, dismiss,
                                    remote = app.remote)
                            }
                        }
                    }
                    val req = splash.request
                    // Composed after the content Box, so it draws on top; once request is null the
                    // overlay leaves composition entirely.
                    if (req != null) {
                        val onProgress = remember(splash) { { p: Float -> splash.homeProgress = p } }
                        SplashOverlay(req, splash.skips, onProgress,
                            remember(splash) { splash::skip }, remember(splash) { splash::finish })
                    }
                    // Last child of the outer Box, so it sits above both the content and the
                    // splash.
                    UpdateDialog(app.updates)
                }
            }
        }
        // Once per cold launch, never on rotation.
        if (savedInstanceState == null) app.updates.checkOnStart()
        // Bring the local remote-control receiver up now the process exists.
        app.remote.start()
    }

    // A key press skips the splash — except volume, which must keep working over our branded screen.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val splash = app.splash
        if (splash.showing && event.keyCode !in VOLUME_KEYS) {
            // Only the first down press skips; repeats and the up event are still swallowed, so
            // none reach the views underneath.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) splash.skip()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest link rather than the launch intent.
        setIntent(intent)
        handleInvite(intent)
    }

    private fun handleInvite(intent: Intent?) {
        // Anything other than a VIEW action with a parseable data string leaves any pending invite
        // untouched.
        if (intent?.action != Intent.ACTION_VIEW) return
        val link = InviteLink.parse(intent.dataString ?: return) ?: return
        inviteLink.value = link
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just cold launches.
        app.updates.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing distinguishes an Activity closing from a config-change recreation
        // (isFinishing==false), so rotating the screen does not pause.
        if (isFinishing) app.playback.controller.handle(TransportAction.PAUSE)
    }

    private companion object {
        /**
         * Keys passed through to the system even while the splash intercepts input.
         */
        val VOLUME_KEYS = setOf(
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE,
        )
    }
}
