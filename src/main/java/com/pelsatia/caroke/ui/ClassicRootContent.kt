package com.pelsatia.caroke.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.remote.RemoteControls
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.SongListStyle
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter

/**
 * Main content for the Classic KTV layout: SONGS + BROWSE + SETTINGS tabs,
 * with a QUEUE tab on narrow screens and a right-hand queue rail on wide screens.
 */
internal class ClassicRootContent(
  private val wide: Boolean,
  private val repository: CatalogRepository,
  private val converter: ZhConverter,
  private val script: Script,
  private val onPick: (CatalogSong) -> Unit,
  private val onInsert: (CatalogSong) -> Unit,
  private val search: SongSearch,
  private val pickedFocus: FocusRequester,
  private val queuePanel: @Composable (Modifier) -> Unit,
  private val queue: QueueController,
  private val openTitleLength: (Int) -> Unit,
  private val layoutChoice: LayoutChoice,
  private val onLayoutChange: (LayoutChoice) -> Unit,
  private val skin: KtvSkin,
  private val onSkinChange: (KtvSkin) -> Unit,
  private val songStyle: SongListStyle,
  private val onSongStyleChange: (SongListStyle) -> Unit,
  private val remote: RemoteControls,
  private val onChangeInvite: () -> Unit,
  private val tabState: MutableState<Tab>,
  private val queueFocus: FocusRequester,
  private val lastPickedState: MutableState<String?>,
  private val historyState: State<List<Song>>,
) {
  @Composable
  operator fun invoke(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
      when (tabState.value) {
        // On wide screens the QUEUE tab renders the same as SONGS, because the queue rail is
        // already visible beside the song list.
        Tab.SONGS, Tab.QUEUE -> {
          if (wide) {
            Row(verticalAlignment = Alignment.Top) {
              SongsScreen(repository, converter, script, onPick,
                // Leaving to the right moves focus into the queue rail.
                modifier = Modifier.weight(1f).focusProperties {
                  exit = { dir -> if (dir == FocusDirection.Right) queueFocus else FocusRequester.Default }
                }.focusGroup(), onInsert = onInsert, search = search,
                lastPicked = lastPickedState.value, requester = pickedFocus)
              // The queue rail carries queueFocus, so the Right-exit rules on the song and browse
              // panes have a target. It is fixed at 320dp and the left pane takes the rest through
              // weight.
              queuePanel(
                Modifier.width(320.dp).focusRequester(queueFocus).focusGroup(),
              )
            }
          } else {
            // On narrow screens SONGS and QUEUE share this branch, and QUEUE shows the queue panel
            // full-size instead of the song list.
            if (tabState.value == Tab.SONGS)
              SongsScreen(repository, converter, script, onPick,
                onInsert = onInsert, search = search, lastPicked = lastPickedState.value,
                requester = pickedFocus)
            else queuePanel(Modifier)
          }
        }
        Tab.BROWSE -> {
          if (wide) {
            Row(verticalAlignment = Alignment.Top) {
              // Reading historyState during composition subscribes this tab to history changes, so
              // clearing history redraws the list.
              val list = historyState.value
              BrowseScreen(repository, converter, script, onPick,
                modifier = Modifier.weight(1f).focusProperties {
                  // Pressing Right at the browse pane's edge jumps into the queue rail. Other
                  // directions keep the default focus search.
                  exit = { dir -> if (dir == FocusDirection.Right) queueFocus else FocusRequester.Default }
                }.focusGroup(), onInsert = onInsert,
                list = list, callback = queue::clearHistory,
                openTitleLength = openTitleLength)
              queuePanel(
                Modifier.width(320.dp).focusRequester(queueFocus).focusGroup(),
              )
            }
          } else {
            val list = historyState.value
            BrowseScreen(repository, converter, script, onPick,
              onInsert = onInsert,
              list = list,
              callback = queue::clearHistory, openTitleLength = openTitleLength)
          }
        }
        // Settings has no queue rail even on wide screens, so its focus never exits toward
        // queueFocus.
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
}
