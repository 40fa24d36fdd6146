package com.pelsatia.caroke.ui.ktv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.SingerRegion
import com.pelsatia.caroke.catalog.SingerType
import com.pelsatia.caroke.catalog.Song
import kotlinx.coroutines.delay

/** History: recently played songs in a paged grid, with the video column beside it. */
@Composable
private fun HistoryPage(ktv: KtvContext, status: String) {
  val dimens = LocalKtvDimens.current
  val history = ktv.history
  var confirming by remember { mutableStateOf(false) }
  // A pending confirmation expires after four seconds.
  LaunchedEffect(confirming) {
    // A change to confirming restarts this effect and cancels the running delay, so clearing the
    // confirmation early stops the timeout. A new confirmation gets a full four seconds.
    if (!confirming) return@LaunchedEffect
    delay(4000L)
    confirming = false
  }
  var pageSize by remember { mutableIntStateOf(1) }
  var refocus by remember { mutableStateOf<Int?>(null) }
  // -1 means nothing is left to focus in the list: wait a frame, then move focus to Back.
  LaunchedEffect(refocus) {
    if (refocus != -1) return@LaunchedEffect
    // Waiting one frame lets the list recompose after the removal before focus moves.
    withFrameNanos { }
    // Resetting to null lets a later -1 change the key again. LaunchedEffect only reruns when its
    // key changes.
    refocus = null
    // requestFocus throws if the requester is not attached, so a failure here is ignored.
    runCatching { ktv.backFocus.requestFocus() }
  }
  SubPage(
    ktv,
    { VideoColumn(ktv, status, it) },
    { modifier ->
      HistoryHeader(
        ktv = ktv,
        history = history,
        dimens = dimens,
        confirming = confirming,
        onConfirmingChange = { confirming = it },
        onCleared = { refocus = -1 },
        modifier = modifier,
      )
    },
    body = { modifier ->
      PagedGrid(
        history,
        ktv.entry.pageIndex,
        { ktv.entry.pageIndex = it },
        dimens.rowHeight,
        listColumnMin(),
        stringResource(R.string.ktv_history_empty),
        modifier,
        { pageSize = it },
        ktv.initialFocus,
        ktv.entry.gridState,
      ) { index, song, itemModifier ->
        val deleteFocus = remember { FocusRequester() }
        HistoryRowItem(
          ktv,
          song,
          itemModifier,
          {
            ktv.removeHistory(song)
            // Focus stays on the same index, capped at history.size - 2. With 5 rows and index 4
            // it gives 3. A size of 1 or less gives -1, which sends focus to Back.
            refocus = if (history.size <= 1) -1 else index.coerceAtMost(history.size - 2)
          },
          Modifier,
          deleteFocus,
          index,
        )
      }
    },
  )
}

/** One history row: tap to pick, with insert and remove actions. */
@Composable
internal fun HistoryRowItem(
  ktv: KtvContext,
  song: Song,
  modifier: Modifier,
  onRemove: () -> Unit,
  rowModifier: Modifier,
  deleteFocus: FocusRequester,
  index: Int,
) {
  val d = ktv.display(song)
  val mark = ktv.marks[song.id]
  val pick = { ktv.pickSong(song) }
  val moveNext = { ktv.insertSong(song) }
  StyledSongRow(
    song = d,
    mark = mark,
    onPrimary = pick,
    actions = listOf(
      insertAction(moveNext),
      SongAction(
        label = stringResource(R.string.queue_remove),
        icon = Icons.Filled.Delete,
        onClick = onRemove,
        modifier = Modifier.focusRequester(deleteFocus),
      ),
    ),
    modifier = modifier,
    rowModifier,
    index,
  )
}

/**
 * Returns a string resource id to pass to stringResource.
 */
internal fun regionLabel(region: SingerRegion): Int = when (region) {
  SingerRegion.MAINLAND -> R.string.region_mainland
  SingerRegion.HK_TW -> R.string.region_hk_tw
  SingerRegion.WESTERN -> R.string.region_western
  SingerRegion.JP_KR -> R.string.region_jp_kr
  SingerRegion.OTHER -> R.string.region_other
}

internal fun typeLabel(type: SingerType): Int = when (type) {
  SingerType.MALE -> R.string.singer_male
  SingerType.FEMALE -> R.string.singer_female
  SingerType.GROUP -> R.string.singer_group
  SingerType.OTHER -> R.string.region_other
}
