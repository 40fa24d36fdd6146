/*
 * Builds the Classic KTV screen. ClassicScaffold shows the player when a current song exists and
 * showPlayer is true, and the song-picking UI otherwise. The picking UI wraps ContentPane in a
 * navigation rail row on wide screens or in a Scaffold with a bottom bar on narrow ones. The pick
 * and insert callbacks are built with remember in ClassicScaffold and passed down, while
 * ContentPane switches on the shared tab state. Three shared FocusRequesters link the parts:
 * pickedFocus for the last picked list item, railFocus for the SONGS rail item and queueFocus for
 * the queue panel. restoreFocus tries pickedFocus first and falls back to railFocus.
 */
package com.pelsatia.caroke.ui

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.queue.LoadStatus
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.queue.QueuePanel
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

/**
 * Main content for the Classic KTV layout: SONGS + BROWSE + SETTINGS tabs,
 * with a QUEUE tab on narrow screens and a right-hand queue rail on wide screens.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ContentPane(
  modifier: Modifier,
  wide: Boolean,
  repository: CatalogRepository,
  converter: ZhConverter,
  script: Script,
  onPick: (CatalogSong) -> Unit,
  onInsert: (CatalogSong) -> Unit,
  search: SongSearch,
  pickedFocus: FocusRequester,
  queuePanel: @Composable (Modifier) -> Unit,
  queue: QueueController,
  openTitleLength: (Int?) -> Unit,
  layoutChoice: LayoutChoice,
  onLayoutChange: (LayoutChoice) -> Unit,
  skin: KtvSkin,
  onSkinChange: (KtvSkin) -> Unit,
  songStyle: SongListStyle,
  onSongStyleChange: (SongListStyle) -> Unit,
  remote: RemoteControls?,
  onChangeInvite: () -> Unit,
  tabState: MutableState<Tab>,
  queueFocus: FocusRequester,
  lastPickedState: MutableState<String?>,
  historyState: State<List<Song>>,
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
      // Reading tabState here recomposes the pane on every tab write. QUEUE shares the SONGS
      // branch, so a QUEUE value left over on a wide screen, where the rail hides that tab, still
      // shows songs plus the queue rail.
      when (tabState.value) {
        Tab.SONGS, Tab.QUEUE -> {
          if (wide) {
            Row(verticalAlignment = Alignment.Top) {
              // The song list takes the width left over by the fixed 320 dp rail, and focusGroup
              // keeps D-pad traversal inside the list until it exits.
              SongsScreen(repository, converter, script, onPick,
                // Leaving to the right moves focus into the queue rail.
                modifier = Modifier.weight(1f).focusProperties {
                  // Only a rightward exit is redirected; every other direction keeps Compose's
                  // default focus search.
                  exit = { dir -> if (dir == FocusDirection.Right) queueFocus else FocusRequester.Default }
                }.focusGroup(), onAction = onInsert, search = search,
                selectedId = lastPickedState.value, listFocus = pickedFocus)
              // queueFocus must be attached here, or the Right exit above has no target to move
              // to.
              queuePanel(
                Modifier.width(320.dp).focusRequester(queueFocus).focusGroup(),
              )
            }
          } else {
            // On narrow screens QUEUE replaces the song list with a full-size queue panel that
            // gets a bare Modifier.
            if (tabState.value == Tab.SONGS)
              SongsScreen(repository, converter, script, onPick,
                onAction = onInsert, search = search, selectedId = lastPickedState.value,
                listFocus = pickedFocus)
            else queuePanel(Modifier)
          }
        }
        // Mirrors the SONGS layout with BrowseScreen, and on wide screens it also has the queue
        // rail and the rightward focus hand-off.
        Tab.BROWSE -> {
          if (wide) {
            Row(verticalAlignment = Alignment.Top) {
              // The history is read inside the branch, so only this branch recomposes when the
              // history changes.
              val list = historyState.value
              BrowseScreen(repository, converter, script, onPick,
                modifier = Modifier.weight(1f).focusProperties {
                  exit = { dir -> if (dir == FocusDirection.Right) queueFocus else FocusRequester.Default }
                }.focusGroup(), onAdd = onInsert,
                history = list, onClearHistory = ClassicRootClearHistory(queue),
                onOpenTitleLength = openTitleLength)
              queuePanel(
                Modifier.width(320.dp).focusRequester(queueFocus).focusGroup(),
              )
            }
          } else {
            val list = historyState.value
            BrowseScreen(repository, converter, script, onPick,
              onAdd = onInsert,
              history = list,
              onClearHistory = ClassicRootClearHistory(queue), onOpenTitleLength = openTitleLength)
          }
        }
        // Settings fills the pane without a queue rail, even on wide screens.
        Tab.SETTINGS ->
          SettingsScreen(
            repository,
            layoutChoice,
            onLayoutChange,
            skin,
            onSkinChange,
            songStyle,
            onSongStyleChange,
            Modifier.padding(16.dp),
            remote = remote,
            onChangeInvite = onChangeInvite,
          )
      }
    }
  }

/** [com.pelsatia.caroke.ui.ClassicRoot] 的畫面本體：有目前歌曲且開啟播放頁時顯示播放畫面，
 *  否則顯示選歌畫面（寬螢幕為側欄 rail + 內容，窄螢幕為 Scaffold + 底部分頁列）。 */
@Composable
internal fun ClassicScaffold(
    playback: QueuePlayback,
    display: (Song) -> Song,
    context: Context,
    fromCloud: Boolean,
    catalog: CatalogRepository,
    queue: QueueController,
    showPlayer: MutableState<Boolean>,
    snackbarHost: @Composable (Modifier) -> Unit,
    overlayHost: Modifier,
    lastPicked: MutableState<String?>,
    scope: CoroutineScope,
    tab: MutableState<Tab>,
    search: SongSearch,
    wide: Boolean,
    queueState: State<QueueUiState>,
    loadStatus: State<LoadStatus>,
    playerFocusSignal: MutableIntState,
    snackbar: SnackbarHostState,
    snackbarFocused: MutableState<Boolean>,
    pickedFocus: FocusRequester,
    railFocus: FocusRequester,
    zh: ZhConverter,
    script: Script,
    layoutChoice: LayoutChoice,
    onLayoutChange: (LayoutChoice) -> Unit,
    skin: KtvSkin,
    onSkinChange: (KtvSkin) -> Unit,
    songStyle: SongListStyle,
    onSongStyleChange: (SongListStyle) -> Unit,
    remote: RemoteControls?,
    onChangeInvite: () -> Unit,
    queueFocus: FocusRequester,
    history: State<List<Song>>,
    view: View,
) {
        // Reading queueState.value here subscribes the whole scaffold to queue changes, including
        // the switch between the player and the picking UI.
        val current = queueState.value.queue.current
        // Both conditions are required. Closing the player only sets showPlayer to false, and when
        // the queue runs out current becomes null, which falls back to picking even while
        // showPlayer is still true.
        if (current != null && showPlayer.value) {
            // The same display mapping is applied to the current song and to the first upcoming
            // song shown as next. If the upcoming list is empty, null is passed instead.
            PlayerScreen(
                playback.player,
                display(current.song),
                queueState.value.queue.upcoming.firstOrNull()?.let { display(it.song) },
                queueState.value.vocalMode,
                when (val s = loadStatus.value) {
                    is LoadStatus.Loading -> queuedText(s.ahead, context)
                        ?: context.getString(R.string.player_loading)
                    is LoadStatus.Failed -> context.getString(R.string.player_failed, s.message)
                    // For Loading, queuedText(ahead) is used, or the generic loading string if it
                    // returns null. For Failed, the message is formatted into a string. Idle
                    // passes no status text.
                    LoadStatus.Idle -> null
                },
                fromCloud,
                ClassicRootTransferStats(playback),
                // 只有雲端來源才提供載入動作。
                if (fromCloud) suspend { ClassicRootMirrorStatus(catalog, current) } else null,
                ClassicRootToggleVocal(queue),
                { queue.handle(TransportAction.TOGGLE_PAUSE) },
                ClassicRootRestart(queue),
                ClassicRootSkip(queue),
                { showPlayer.value = false },
                queueState.value.keyShift,
                ClassicRootShiftKey(queue),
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
                    // The song number is recorded before the request, so the list highlight
                    // (selectedId) and restoreFocus point at this song whether it starts or is
                    // only queued.
                    lastPicked.value = picked.number
                    // The when covers Started and Queued. Started opens the player at once.
                    when (val result = queue.request(song)) {
                        RequestResult.Started -> showPlayer.value = true // 立即開唱
                        is RequestResult.Queued -> scope.launch {
                            // The snackbar runs in scope so the click handler doesn't wait on the
                            // suspend call. It is handed the tab, focus requesters and player
                            // flags it may need when the user acts on it.
                            showPickedSnackbar(result, snackbar, context, display, song, queue, showPlayer, snackbarFocused, playerFocusSignal, tab, lastPicked, pickedFocus, railFocus)
                        }
                    }
                }
            }
            // 插播：排到下一首並提示，不展開播放頁。
            val onInsert: (CatalogSong) -> Unit = remember(lastPicked, queue, scope, context, display) {
                { picked ->
                    val song = picked.toSong()
                    // As in onPick, the number is recorded so the list keeps highlighting what was
                    // just inserted.
                    lastPicked.value = picked.number
                    // Unlike onPick, the result is not checked and the player page is never
                    // opened.
                    queue.insertNext(song)
                    scope.launch { showInsertedSnackbar(snackbar, context, display, song) }
                }
            }
            // 清除搜尋字與語言、套用長度篩選，並切到「歌庫」分頁。
            val openTitleLength: (Int?) -> Unit = remember(search, tab) { {
                // For example, openTitleLength(3) clears the query and language, passes 3 to
                // selectLength and then switches to the SONGS tab. The filter is set before the
                // tab change, so the song list opens already filtered.
                search.query = ""; search.language = null; search.selectLength(it)
                tab.value = Tab.SONGS
            } }
            // The queue panel is passed as a composable slot, so ContentPane decides where it goes
            // and what modifier it gets: the 320 dp rail on wide screens, or the full pane for the
            // narrow QUEUE tab.
            val queuePanel: @Composable (Modifier) -> Unit = { queuePanelContent(it, display, showPlayer, queue, fromCloud, queueState) }
            val panel: @Composable (Modifier) -> Unit = {
                ContentPane(it, wide, catalog, zh, script, onPick, onInsert, search, pickedFocus, queuePanel, queue, openTitleLength, layoutChoice, onLayoutChange, skin, onSkinChange, songStyle, onSongStyleChange, remote, onChangeInvite, tab, queueFocus, lastPicked, history)
            }
            // 寬螢幕不列出「佇列」分頁。
            val navTabs = if (wide) Tab.entries.filterNot { it == Tab.QUEUE } else Tab.entries
            // Every rail item and bottom-bar item gets its icon from this single lambda, which
            // reads queueState for each tab.
            val navIcon: @Composable (Tab) -> Unit = { tabIcon(it, queueState) }
            if (wide) {
                // Wide screens apply safeDrawing insets to the whole row, while narrow screens
                // pass them to the Scaffold as contentWindowInsets.
                Row(Modifier.windowInsetsPadding(WindowInsets.safeDrawing)) {
                    NavigationRail {
                        // Only the SONGS item gets railFocus, which is the fallback target of
                        // restoreFocus.
                        navTabs.forEach { t ->
                            NavigationRailItem(
                                selected = tab.value == t,
                                onClick = {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    // Snapshot the screen being left, for the device report in settings.
                                    if (t == Tab.SETTINGS && tab.value != Tab.SETTINGS) ScreenSnapshot.capture(view)
                                    tab.value = t
                                },
                                icon = { navIcon(t) },
                                label = { ClassicRootTabLabel(t) },
                                modifier = if (t == Tab.SONGS) Modifier.focusRequester(railFocus) else Modifier,
                            )
                        }
                    }
                    // The panel takes all the width the rail doesn't use.
                    panel(Modifier.weight(1f))
                }
                // snackbar 疊在內容上。
                snackbarHost(overlayHost)
                // 進入選歌畫面時還原焦點。
                LaunchedEffect(Unit) { restoreFocus(tab, lastPicked, pickedFocus, railFocus) }
            } else {
                // 窄螢幕：Scaffold + 底部分頁列。
                Scaffold(
                    bottomBar = { ClassicRootNavigationBar(navTabs, tab, view, navIcon) },
                    snackbarHost = { ClassicRootSnackbarSlot(snackbarHost) },
                    contentWindowInsets = WindowInsets.safeDrawing,
                    content = ClassicRootContentSlot(panel),
                )
            }
        }
    }

/**
 * 在歌曲／已點分頁且有上次點選時，先把焦點還給該項；失敗再退回側欄。
 */
internal fun restoreFocus(
    tab: MutableState<Tab>,
    lastPicked: MutableState<String?>,
    pickedFocus: FocusRequester,
    railFocus: FocusRequester,
) {
    // Example: on SONGS with lastPicked "123", pickedFocus is requested first. On BROWSE or
    // SETTINGS, or with no pick yet, the code goes straight to the rail.
    if ((tab.value == Tab.SONGS || tab.value == Tab.QUEUE) && lastPicked.value != null) {
        // isSuccess only means requestFocus threw nothing, for example because the requester was
        // attached. It says nothing about whether focus actually moved.
        if (runCatching { pickedFocus.requestFocus() }.isSuccess) return
    }
    // On narrow screens no rail is composed, so this request can fail, and the failure is ignored.
    runCatching { railFocus.requestFocus() }
}

/** 分頁標籤文字。 */
@Composable
internal fun ClassicRootTabLabel(tab: Tab) {
    // The label text comes from the string resource id that each Tab carries.
    Text(stringResource(tab.label))
}

/** 播放頁（直式）內的佇列：正在唱的歌已在播放頁上，這裡不再列出。 */
@Composable
internal fun PlayerOverlay(
    modifier: Modifier,
    display: (Song) -> Song,
    queue: QueueController,
    fromCloud: Boolean,
    queueState: State<QueueUiState>,
) {
    // This is the same QueuePanel used for the queue rail, placed with the modifier that
    // PlayerScreen's overlay slot supplies, and given a no-op for its third callback.
    QueuePanel(queueState.value, display, {}, queue, modifier, fromCloud, showNowPlaying = false)
}
