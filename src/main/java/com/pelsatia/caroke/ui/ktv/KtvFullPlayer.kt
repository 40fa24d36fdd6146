/*
 * Full-screen karaoke playback: the video fills the screen under a top info strip, and a control
 * bar slides down from the top edge. One boolean decides whether the bar is shown. Taps on the
 * video, keys caught by the root, Back and pausing change it, and a timed effect hides it while
 * playing. Every key or pointer event bumps a counter that restarts that timer. A second effect
 * moves focus to the pause button, the vocal button or the root one frame later. The bar's
 * measured height animates a downward shift of the info strip, logo and transfer info so they sit
 * below the bar.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.ui.CloudBadge
import com.pelsatia.caroke.ui.TransferInfo
import kotlinx.coroutines.delay

// 播放中無互動多久自動收起操作面板。
private const val CONTROLS_TIMEOUT_MS = 5_000L

// 面板收起時,這些鍵只用來升起面板。
private val SHOW_KEYS = setOf(
    Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight,
    Key.DirectionCenter, Key.Enter, Key.NumPadEnter,
)

// 全畫面播放:平時只顯示影片與頂部資訊;單擊影像切換、D-pad/確定鍵升起操作面板,
// 播放中無互動 5 秒自動收起,暫停時保持顯示。
@Composable
internal fun KtvFullPlayer(
    ktv: KtvContext,
    shown: Song,
    upNext: Song?,
    message: String?,
    cloud: Boolean,
    fetchStatus: (suspend () -> MirrorClient.Status?)?,
    onExit: () -> Unit,
    onQueue: () -> Unit,
) {
    val dimens = LocalKtvDimens.current
    // Read once per composition and used as a key of both effects and in the Back decision, so
    // toggling pause re-runs the timer and focus logic.
    val paused = ktv.paused
    // Starts true, so the bar is visible on entry; while playing it hides after the timeout unless
    // there is interaction.
    var controlsVisible by remember { mutableStateOf(true) }
    // 每次互動遞增,重置自動收起的計時。
    var activityCount by remember { mutableIntStateOf(0) }
    // When the bar is hidden, focus returns to the focusable root Box, so its preview key handler
    // still receives the D-pad keys that raise the bar.
    val rootFocus = remember { FocusRequester() }
    val vocalFocus = remember { FocusRequester() } // 播放中顯示面板時取焦點
    val pauseFocus = remember { FocusRequester() }
    // 記下升起面板的按鍵,吃掉同鍵的下一個 KeyUp。
    var swallowKeyUp by remember { mutableStateOf<Key?>(null) }

    // 操作面板實測高度。
    val density = LocalDensity.current
    // Starts at 0 dp and is set by the bar's onSizeChanged, so before the first measurement the
    // info strip does not move.
    var barHeight by remember { mutableStateOf(0.dp) }
    // 面板顯示時,頂部資訊下移面板高度。
    val controlsShift by animateDpAsState(if (controlsVisible) barHeight else 0.dp, label = "controls-shift")

    // 播放中無互動 5 秒自動收起;暫停時不收。面板顯示狀態、暫停或互動計數變化時重新計時。
    LaunchedEffect(controlsVisible, paused, activityCount) {
        // Any change in a key cancels and restarts this effect. Each activityCount increment
        // therefore restarts the full 5 s wait, and pausing mid-wait cancels the pending hide.
        if (controlsVisible && !paused) {
            delay(CONTROLS_TIMEOUT_MS)
            controlsVisible = false
        }
    }

    // 焦點:顯示 → 暫停取 ⏸、播放取 🎤;隱藏 → 焦點回根。
    LaunchedEffect(controlsVisible, paused) {
        // Setting controlsVisible here changes a key of this same effect, so it runs once more;
        // that run sees visible and paused and focuses the pause button.
        if (paused) controlsVisible = true // 暫停時顯示面板
        withFrameNanos { } // 等一幀,讓面板組合完成再取焦點。
        // Keeps an exception from requestFocus, as when a requester's node is not attached yet,
        // from escaping the effect.
        runCatching {
            when {
                !controlsVisible -> rootFocus.requestFocus()
                paused -> pauseFocus.requestFocus()
                else -> vocalFocus.requestFocus()
            }
        }
    }

    // Back:播放中操作面板開著 → 收掉面板;否則離開(暫停時面板一直顯示)。
    BackHandler(onBack = {
        if (controlsVisible && !paused) controlsVisible = false else onExit()
    })

    // Children draw in order, so the control bar, placed last, sits above the video and overlays.
    // The pointer counter uses the Initial pass and does not consume events, so taps still reach
    // the video.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { event ->
                // 任何按鍵都算互動。
                activityCount++
                val swallow = swallowKeyUp
                // Returning true consumes the event; false lets it reach the focused child. For
                // example, with the bar hidden, DirectionLeft KeyDown shows the bar and is
                // consumed. Its KeyUp matches swallowKeyUp, which is then cleared and consumed
                // too, so the newly focused button never sees a stray press. activityCount rises
                // on both the down and the up.
                when {
                    // 吃掉升起面板那個鍵的 KeyUp。
                    event.type == KeyEventType.KeyUp && event.key == swallow -> { swallowKeyUp = null; true }
                    // 面板收起時,方向鍵/確定鍵只升起面板並吃掉該鍵。
                    !controlsVisible && event.type == KeyEventType.KeyDown && event.key in SHOW_KEYS -> {
                        // Only the key that raised the bar is remembered; a later KeyUp of a
                        // different key passes through.
                        controlsVisible = true; swallowKeyUp = event.key; true
                    }
                    else -> false
                }
            }
            // Initial 階段(先於子節點)計數指標事件。
            .pointerInput(Unit) { awaitPointerEventScope { while (true) { awaitPointerEvent(PointerEventPass.Initial); activityCount++ } } }
            .focusRequester(rootFocus).focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // 影像滿版。單擊影像切換操作面板顯示/隱藏。
        VideoSurface(ktv.playback.player, Modifier.fillMaxSize(), { controlsVisible = !controlsVisible })

        // 頂部資訊條:歌名、雲端標記、移調,下一首;面板顯示時下移。
        Column(
            modifier = Modifier.align(Alignment.TopStart).offset(y = controlsShift).windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = dimens.screenPaddingH, vertical = dimens.screenPaddingV)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(dimens.corner))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Title and singer are joined with " - " into the now-playing string and cut to
                // one line with an ellipsis, leaving room for the badges.
                Text(stringResource(R.string.ktv_now_playing, "${shown.title} - ${shown.singer}"), color = Color.White,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, style = titleStyle())
                if (cloud) CloudBadge()
                // The badge shows the current key shift next to the title.
                KeyShiftBadge(ktv.state.keyShift)
            }
            // The up-next line appears only when there is a next song.
            if (upNext != null) Text(stringResource(R.string.queue_up_next, "${upNext.title} - ${upNext.singer}"),
                color = Color.White.copy(alpha = 0.8f), overflow = TextOverflow.Ellipsis, maxLines = 1, style = secondaryStyle())
        }

        // 狀態訊息置中。
        if (message != null) {
            // The same message also goes to TransferInfo below, so status text can affect both.
            Text(message, color = Color.White, style = titleStyle(), modifier = Modifier.align(Alignment.Center).padding(24.dp))
        }

        // 畫面中央的移調提示。
        KeyShiftFlash(ktv.state.keyShift, ktv.state.queue.current?.key, Modifier.align(Alignment.Center))

        // 傳輸資訊,上緣讓到影片標誌之下。
        TransferInfo(shown.id, ktv.playback.transferStats, fetchStatus, message,
            modifier = Modifier.offset(y = controlsShift).windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = dimens.screenPaddingH, vertical = dimens.screenPaddingV).padding(top = videoLogoClearance()))

        // 右上角影片標誌,隨面板下移。
        KtvVideoLogo(true, modifier = Modifier.align(Alignment.TopEnd).offset(y = controlsShift).windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = dimens.screenPaddingH, vertical = dimens.screenPaddingV))

        // Slides in from above by its own full height (-it) while fading, and leaves the same way.
        AnimatedVisibility(
            visible = controlsVisible,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter),
        ) {
            // onSizeChanged comes before the background, insets and padding, so barHeight covers
            // the bar's whole height, the distance the overlays shift down.
            Row(
                Modifier.fillMaxWidth().onSizeChanged { barHeight = with(density) { it.height.toDp() } }
                    .background(Color.Black.copy(alpha = 0.6f))
                    // 底色橫滿,內容避開頂部與左右安全區。
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(horizontal = dimens.screenPaddingH, vertical = dimens.screenPaddingV),
                horizontalArrangement = Arrangement.spacedBy(dimens.gap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // 各鈕等權分寬,寬度有上限;移調區較寬。
                val btnMod = Modifier.weight(1f).widthIn(max = dimens.fullButtonWidth).height(dimens.fullButtonHeight)
                // With six weight-1 buttons plus this 2.2 area, the free width splits 8.2 ways:
                // the key area gets about 27% and each button about 12%, until the max width caps
                // apply.
                val keyAreaMod = Modifier.weight(2.2f).widthIn(max = dimens.fullButtonWidth * 2.2f).height(dimens.fullButtonHeight)
                KtvButton(stringResource(R.string.ktv_back_to_songs), Icons.AutoMirrored.Filled.ArrowBack, onExit, btnMod, true)
                // The label shows the number of upcoming songs in the queue.
                KtvButton(stringResource(R.string.ktv_queue_count, ktv.state.queue.upcoming.size), KtvIcons.queueMusic, onQueue, btnMod, true)
                // Label and icon follow the current vocal mode. This button takes focus when the
                // bar appears during playback.
                KtvButton(stringResource(if (ktv.state.vocalMode == VocalMode.ORIGINAL) R.string.vocal_original else R.string.vocal_accompaniment),
                    if (ktv.state.vocalMode == VocalMode.ORIGINAL) KtvIcons.mic else KtvIcons.micOff, ktv.transport.toggleVocal, btnMod.focusRequester(vocalFocus), true)
                // The key-shift cells share this wider slot, spaced 4 dp apart.
                Row(keyAreaMod, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    KeyShiftCells(ktv.state.keyShift, ktv.transport)
                }
                // Label and icon flip with paused. This button takes focus whenever playback is
                // paused.
                KtvButton(stringResource(if (paused) R.string.player_resume else R.string.player_pause),
                                    if (paused) Icons.Filled.PlayArrow else KtvIcons.pause, ktv.transport.togglePause,
                                    btnMod.focusRequester(pauseFocus), true)
                // Skip and restart below only hand over the transport callbacks; the bar itself
                // keeps no state for them.
                KtvButton(stringResource(R.string.queue_skip), KtvIcons.skipNext, ktv.transport.skip, btnMod, true)
                KtvButton(stringResource(R.string.queue_restart), KtvIcons.replay, ktv.transport.restart, btnMod, true)
            }
        }
    }
}
