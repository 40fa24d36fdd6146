package com.pelsatia.caroke.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.TransferStats
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.ui.ktv.KeyShiftCells
import com.pelsatia.caroke.ui.ktv.KtvBackdrop
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.KtvIcons
import com.pelsatia.caroke.ui.ktv.KtvTransport
import com.pelsatia.caroke.ui.ktv.KtvVideoLogo
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.keyShiftLabel

/**
 * Portrait threshold as height-to-width ratio; see the check in PlayerScreen for a worked case.
 */
private val PORTRAIT_RATIO = 1.3f   // height ≥ 1.3 × width → portrait shell
private val PORTRAIT_INFO_STRIP = 44.dp  // next-song strip between video and buttons
private val PORTRAIT_BUTTON_HEIGHT = 64.dp
internal val PLAYER_CONTROLS_CLEARANCE = 80.dp

/**
 * Singing mode. A portrait screen gets a stacked shell; otherwise the video fills the screen with the
 * controls on top. The pause state follows the player's `playWhenReady`.
 */
@Composable
fun PlayerScreen(
    player: Player?,
    shown: Song,
    next: Song?,
    vocalMode: VocalMode,
    status: String?,
    fromCloud: Boolean,
    transferStats: () -> TransferStats,
    serviceStatus: (suspend () -> MirrorClient.Status?)?,
    onToggleVocal: () -> Unit,
    onTogglePause: () -> Unit,
    onRestart: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    // Current key shift in semitones + steppers. The number button shows the shift and resets it.
    keyShift: Int = 0,
    onShiftKey: (Int) -> Unit = {},
    onResetKey: () -> Unit = {},
    /** When this changes, the vocal-toggle button claims D-pad focus. */
    requestKey: Int = 0,
    /** The shared in-player queue list, shown in the body of the portrait shell. */
    queuePanel: (@Composable (Modifier) -> Unit)? = null,
) {
    // Intercepts system Back so it runs onBack instead of the default pop.
    BackHandler(onBack = onBack)
    // The vocal button binds an explicit FocusRequester and asks for focus after a frame; a failed
    // request keeps the current focus.
    val initialFocus = remember { FocusRequester() }
    // Keyed on requestKey, so each new value re-runs the request and cancels one still waiting for
    // its frame.
    LaunchedEffect(requestKey) {
        withFrameNanos { } // wait a frame so the button is attached
        runCatching { initialFocus.requestFocus() }
    }
    // Live pause state so the pause button can flip its label and claim focus.
    val paused = remember(player) { mutableStateOf(player != null && !player.playWhenReady) }
    // Fresh listener per player instance; disposing removes it from the old player, so a replaced
    // player can no longer write into this screen's pause state. A null player registers nothing.
    DisposableEffect(player) {
        if (player == null) return@DisposableEffect onDispose {}
        val listener = object : Player.Listener {
            // Only playWhenReady drives the label, so buffering or end of media does not flip
            // Pause to Resume.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                paused.value = !playWhenReady
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Pause claims focus when playback is paused.
    val pauseFocus = remember { FocusRequester() }
    // Re-runs on each pause transition; resuming returns early and leaves focus where it is.
    LaunchedEffect(paused.value) {
        if (!paused.value) return@LaunchedEffect
        withFrameNanos { } // wait for the freshly toggled button to exist
        runCatching { pauseFocus.requestFocus() }
    }
    val video: @Composable (Modifier) -> Unit = { modifier ->
        if (player == null) {
            Box(modifier.background(Color.Black))
        } else {
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        // Bound when the view is created, rebound by update when the player
                        // changes; onRelease clears it again.
                        this.player = player
                        // Holds the display on while this view is attached.
                        keepScreenOn = true
                        // No built-in controller; playback is driven only through the callbacks
                        // wired to the buttons below.
                        useController = false
                        // The view and its children never take D-pad focus, so key navigation
                        // stays on the Compose buttons.
                        isFocusable = false
                        descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    }
                },
                modifier = modifier,
                update = { view -> view.player = player },
                // Detach the reusable player from this view when it leaves composition.
                onRelease = { view -> view.player = null },
            )
        }
    }

    // Adaptive shell: a portrait screen gets the controls below a 16:9 video; otherwise the controls
    // overlay the full-bleed video.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Example: 400dp wide needs at least 520dp of height (400 × 1.3) for the stacked shell;
        // anything squarer gets the overlay.
        val portrait = maxHeight >= maxWidth * PORTRAIT_RATIO

        if (portrait) {
            PortraitPlayer(
                shown = shown,
                vocalMode = vocalMode,
                paused = paused.value,
                status = status,
                fromCloud = fromCloud,
                keyShift = keyShift,
                next = next,
                transport = KtvTransport(
                    toggleVocal = onToggleVocal, togglePause = onTogglePause,
                    skip = onSkip, restart = onRestart,
                    shiftKey = onShiftKey, resetKey = onResetKey,
                ),
                onBack = onBack,
                vocalFocus = initialFocus, pauseFocus = pauseFocus,
                video = video,
                queuePanel = queuePanel,
                transferInfo = { modifier, alignment -> TransferInfo(shown.id, transferStats, serviceStatus, status, modifier, alignment) },
            )
            // The portrait shell owns the whole screen; the overlay layout below is skipped.
            return@BoxWithConstraints
        }

        // Drawn first so the logo, buttons, status and transfer info layered after it sit on top.
        video(Modifier.fillMaxSize())
        // Brand logo over the video.
        PlayerVideoLogo()

        // Safe-drawing insets keep the button row clear of system bars and cutouts.
        Row(
            Modifier.align(Alignment.TopStart).windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FocusButton(stringResource(R.string.back), onBack)
            FocusButton(
                stringResource(if (vocalMode == VocalMode.ORIGINAL) R.string.vocal_original else R.string.vocal_accompaniment),
                onToggleVocal,
                Modifier.focusRequester(initialFocus),
            )
            // Transpose controls: ♭/♯ step one semitone; the number button shows the shift and resets it.
            val keyDown = "♭ " + stringResource(R.string.key_down)
            FocusButton(keyDown, { onShiftKey(-1) })
            FocusButton(
                stringResource(R.string.key_button, keyShiftLabel(keyShift)),
                onResetKey,
            )
            val keyUp = "♯ " + stringResource(R.string.key_up)
            FocusButton(keyUp, { onShiftKey(1) })
            // Pause/resume; the label follows the player's state.
            FocusButton(
                stringResource(if (paused.value) R.string.player_resume else R.string.player_pause),
                onTogglePause,
                Modifier.focusRequester(pauseFocus),
            )
            FocusButton(stringResource(R.string.queue_restart), onRestart)
            FocusButton(stringResource(R.string.queue_skip), onSkip)
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${shown.title} - ${shown.singer}", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    if (fromCloud) {
                        CloudBadge()
                    }
                }
                next?.let {
                    // The overlay shows title and singer for the next song; the portrait strip
                    // shows only the title.
                    Text(stringResource(R.string.queue_up_next, "${it.title} - ${it.singer}"),
                        color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Centered over the video; a null status hides it.
        if (status != null) {
            Text(
                status,
                Modifier.align(Alignment.Center).padding(24.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        TransferInfo(
            shown.id, transferStats, serviceStatus, status,
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp),
        )
    }
}

/**
 * Portrait phone shell: a header with the back button and the song, a 16:9 video with a next-song
 * strip below it, two rows of transport buttons and the queue in the body.
 */
@Composable
private fun PortraitPlayer(
    shown: Song,
    vocalMode: VocalMode,
    paused: Boolean,
    status: String?,
    fromCloud: Boolean,
    keyShift: Int,
    next: Song?,
    transport: KtvTransport,
    onBack: () -> Unit,
    vocalFocus: FocusRequester,
    pauseFocus: FocusRequester,
    video: @Composable (Modifier) -> Unit,
    queuePanel: (@Composable (Modifier) -> Unit)?,
    transferInfo: @Composable BoxScope.(Modifier, Alignment) -> Unit,
) {
    // List palette colors used for the header and strip text.
    val c = LocalKtvSkin.current.palette.list
    // Phone list dimensions, provided only around this subtree.
    CompositionLocalProvider(LocalKtvDimens provides PhoneListDimens) {
    // The backdrop is drawn first, under the content column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        KtvBackdrop()
        // Safe-drawing insets apply to the whole stacked shell, header through queue.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // Header row: back button, title and singer.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 132×48dp back button.
            KtvButton(
                stringResource(R.string.ktv_back_to_songs),
                Icons.AutoMirrored.Filled.ArrowBack,
                onClick = onBack,
                modifier = Modifier.width(132.dp).height(48.dp),
            )
            // Takes the width left after the fixed back button, so long titles ellipsize instead
            // of pushing the row.
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets the title shrink to keep the cloud badge
                    // visible without stretching a short title.
                    Text(
                        shown.title,
                        Modifier.weight(1f, fill = false),
                        color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    )
                    if (fromCloud) CloudBadge()
                }
                // Muted singer line under the title.
                Text(
                    shown.singer, color = c.subtext, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // This Box spans the video and the next-song strip, so transferInfo aligned BottomEnd
        // lands at the strip's end side.
        Box(Modifier.fillMaxWidth()) {
            Column {
                // 16:9 video, full width, matted in black.
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
                    video(Modifier.fillMaxSize())
                    KtvVideoLogo(stacked = true, modifier = Modifier.padding(10.dp))
                    if (status != null) {
                        Text(
                            status,
                            Modifier.align(Alignment.Center).padding(24.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }

                // Next-song strip between the video and the controls.
                Box(
                    Modifier.fillMaxWidth().height(PORTRAIT_INFO_STRIP).padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    next?.let {
                        // Limited to 48% of the width so it leaves the end side of the strip to
                        // the transfer info.
                        Text(
                            stringResource(R.string.queue_up_next, it.title),
                            Modifier.fillMaxWidth(0.48f),
                            color = c.subtext, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            // Transfer progress in the bottom-end corner of the video area.
            this.transferInfo(
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                Alignment.BottomEnd,
            )
        }

        // Two rows of equal-width transport buttons.
        val vocalLabel = if (vocalMode == VocalMode.ORIGINAL) R.string.vocal_original else R.string.vocal_accompaniment
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth().height(PORTRAIT_BUTTON_HEIGHT),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shared cell modifier gives each button an equal quarter of the row at full height;
            // vocal and pause add their focus requesters to it.
            val cell = Modifier.weight(1f).fillMaxHeight()
            // The icon follows the mode: mic for original vocals, mic-off otherwise.
            KtvButton(stringResource(vocalLabel), if (vocalMode == VocalMode.ORIGINAL) KtvIcons.mic else KtvIcons.micOff, transport.toggleVocal, cell.focusRequester(vocalFocus))
            KtvButton(stringResource(if (paused) R.string.player_resume else R.string.player_pause), if (paused) Icons.Filled.PlayArrow else KtvIcons.pause, transport.togglePause, cell.focusRequester(pauseFocus))
            KtvButton(stringResource(R.string.queue_restart), KtvIcons.replay, transport.restart, cell)
            KtvButton(stringResource(R.string.queue_skip), KtvIcons.skipNext, transport.skip, cell)
        }
        Row(
            Modifier.fillMaxWidth().height(PORTRAIT_BUTTON_HEIGHT),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KeyShiftCells(keyShift, transport) // the −1 / number / +1 cell trio.
        }
        }
        // The queue sits in the body, below the controls.
        queuePanel?.invoke(Modifier.weight(1f).fillMaxWidth())
        }
    }
    }
}

/** Brand logo laid out over the full video area. */
@Composable
private fun PlayerVideoLogo() {
    // Gives the logo the full video area as its layout bounds.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        KtvVideoLogo(stacked = true)
    }
}
