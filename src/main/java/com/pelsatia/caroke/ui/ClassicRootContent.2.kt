package com.pelsatia.caroke.ui

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.queue.LoadStatus
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.queue.QueueUiState
import com.pelsatia.caroke.queue.RequestResult
import com.pelsatia.caroke.queue.TransportAction
import com.pelsatia.caroke.remote.RemoteControls
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.SongListStyle
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** [com.pelsatia.caroke.ui.ClassicRoot] 的畫面本體：有目前歌曲且開啟播放頁時顯示播放畫面，
 *  否則顯示選歌畫面（寬螢幕為側欄 rail + 內容，窄螢幕為 Scaffold + 底部分頁列）。 */
internal class ClassicRootContent(
    private val playback: QueuePlayback,
    private val display: (Song) -> Song,
    private val context: Context,
    private val fromCloud: Boolean,
    private val catalog: CatalogRepository,
    private val queue: QueueController,
    private val showPlayer: MutableState<Boolean>,
    private val snackbarHost: @Composable (Modifier) -> Unit,
    private val overlayHost: Modifier,
    private val lastPicked: MutableState<String>,
    private val scope: CoroutineScope,
    private val tab: MutableState<Tab>,
    private val search: SongSearch,
    private val wide: Boolean,
    private val queueState: State<QueueUiState>,
    private val loadStatus: State<LoadStatus>,
    private val playerFocusSignal: MutableIntState,
    private val snackbar: SnackbarHostState,
    private val snackbarFocused: MutableState<Boolean>,
    private val pickedFocus: FocusRequester,
    private val railFocus: FocusRequester,
    private val zh: ZhConverter,
    private val script: Script,
    private val layoutChoice: LayoutChoice,
    private val onLayoutChange: (LayoutChoice) -> Unit,
    private val skin: KtvSkin,
    private val onSkinChange: (KtvSkin) -> Unit,
    private val songStyle: SongListStyle,
    private val onSongStyleChange: (SongListStyle) -> Unit,
    private val remote: RemoteControls,
    private val onChangeInvite: () -> Unit,
    private val queueFocus: FocusRequester,
    private val history: State<List<Song>>,
    private val view: View,
) {
    @Composable
    operator fun invoke() {
        // The player and the picker both follow the queue's current song. Clearing it switches the
        // screen back to the picker.
        val current = queueState.value.queue.current
        // Both conditions must hold. If the queue has no current song, the picker shows even while
        // showPlayer is still true.
        if (current != null && showPlayer.value) {
            PlayerScreen(
                playback.player,
                display(current.song),
                queueState.value.queue.upcoming.firstOrNull()?.let { display(it.song) },
                queueState.value.vocalMode,
                when (val s = loadStatus.value) {
                    is LoadStatus.Loading -> queuedText(s.ahead, context)
                        ?: context.getString(R.string.player_loading)
                    is LoadStatus.Failed -> context.getString(R.string.player_failed, s.message)
                    // Idle gives no status text. A Loading state with no queued text falls back to
                    // the generic loading string.
                    LoadStatus.Idle -> null
                },
                fromCloud,
                playback::retry,
                // 只有雲端來源才提供載入動作。
                if (fromCloud) suspend { catalog.lyrics(current.song) } else null,
                queue::toggleVocal,
                { queue.handle(TransportAction.TOGGLE_PAUSE) },
                queue::skip,
                queue::restart,
                { showPlayer.value = false },
                queueState.value.keyShift,
                queue::setKeyShift,
                { queue.setKeyShift(0) },
                playerFocusSignal.intValue,
            ) { PlayerOverlay(it, display, queue, fromCloud, queueState) }
            // 播放畫面上疊 snackbar。
            snackbarHost(overlayHost)
        } else {
            // 點歌：立即開唱則展開播放頁，否則已排入佇列並提示。
            val onPick: (CatalogSong) -> Unit = remember(lastPicked, queue, showPlayer, scope, context, display, tab) {
                { picked ->
                    val song = picked.toSong()
                    // The picked number is stored before the request, whatever its result, so
                    // focus can later return to that song in the list.
                    lastPicked.value = picked.number
                    // Started sets showPlayer, so the next recomposition takes the player branch.
                    // Queued leaves the picker in place and only launches the follow-up.
                    when (val stashed = queue.request(song)) {
                        RequestResult.Started -> showPlayer.value = true // 立即開唱
                        is RequestResult.Queued -> scope.launch {
                            // This runs in scope so the pick callback returns without waiting on
                            // the snackbar.
                            onPickLaunch(stashed, snackbar, context, display, song, queue, showPlayer, snackbarFocused, playerFocusSignal, tab, lastPicked, pickedFocus, railFocus)
                        }
                    }
                }
            }
            // 插播：排到下一首並提示，不展開播放頁。
            val onInsert: (CatalogSong) -> Unit = remember(lastPicked, queue, scope, context, display) {
                { picked ->
                    val song = picked.toSong()
                    lastPicked.value = picked.number
                    // Unlike a normal pick, inserting never opens the player, even if nothing is
                    // playing.
                    queue.insertNext(song)
                    // The hint runs in scope, so the queue change takes effect before the snackbar
                    // appears.
                    scope.launch { onInsertLaunch(snackbar, context, display, song) }
                }
            }
            // 清除搜尋字與語言、套用長度篩選，並切到「歌庫」分頁。
            val setLang: (Int) -> Unit = remember(search, tab) { {
                // Query and language are cleared first, so only the chosen length filter applies
                // when the Songs tab opens.
                search.query = ""; search.language = null; search.selectLength(it)
                tab.value = Tab.SONGS
            } }
            // The queue panel is handed to ContentPane rather than shown here, because the wide
            // layout has no Queue tab of its own.
            val body: @Composable (Modifier) -> Unit = { QueuePanel(it, display, showPlayer, queue, fromCloud, queueState) }
            val panel: @Composable (Modifier) -> Unit = {
                ContentPane(it, wide, catalog, zh, script, onPick, onInsert, search, pickedFocus, body, queue, setLang, layoutChoice, onLayoutChange, skin, onSkinChange, songStyle, onSongStyleChange, remote, onChangeInvite, tab, queueFocus, lastPicked, history)
            }
            // 寬螢幕不列出「佇列」分頁。
            val navTabs = if (wide) Tab.entries.filterNot { it == Tab.QUEUE } else Tab.entries
            val navIcon: @Composable (Tab) -> Unit = { TabIcon(it, queueState) }
            // The wide layout has no Scaffold, so safe-drawing insets go on the Row itself. The
            // narrow layout passes them through contentWindowInsets instead. The focus-restoring
            // effect below is keyed on Unit, so it runs when the wide picker enters composition,
            // not on tab switches.
            if (wide) {
                Row(Modifier.windowInsetsPadding(WindowInsets.safeDrawing)) {
                    NavigationRail {
                        // Only the Songs item carries railFocus. That gives focus restoration a
                        // single fixed target on the rail.
                        navTabs.forEach { t ->
                            NavigationRailItem(
                                selected = tab.value == t,
                                onClick = { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); tab.value = t },
                                icon = { navIcon(t) },
                                label = { Text(stringResource(t.label)) },
                                modifier = if (t == Tab.SONGS) Modifier.focusRequester(railFocus) else Modifier,
                            )
                        }
                    }
                    // The weight makes the panel fill the width left over after the rail.
                    panel(Modifier.weight(1f))
                }
                // snackbar 疊在內容上。
                snackbarHost(overlayHost)
                // 進入選歌畫面時還原焦點。
                LaunchedEffect(Unit) { restoreFocus(tab, lastPicked, pickedFocus, railFocus) }
            } else {
                // 窄螢幕：Scaffold + 底部分頁列。
                Scaffold(
                    bottomBar = { NavigationBar { navTabs.forEach { t ->
                        NavigationBarItem(
                            selected = tab.value == t,
                            onClick = { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); tab.value = t },
                            icon = { navIcon(t) }, label = { Text(stringResource(t.label)) },
                        )
                    } } },
                    snackbarHost = { snackbarHost(Modifier) },
                    contentWindowInsets = WindowInsets.safeDrawing,
                ) { panel(Modifier.padding(it)) }
            }
        }
    }
}
