package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.ui.ScreenSnapshot

// Lays out the control bar above the page chosen by the current entry.
@Composable
fun KtvPageContent(ktv: KtvContext, status: String) {
  val dimens = LocalKtvDimens.current
  // The settings callback captures the screen from this view.
  val view = LocalView.current
  Column(
    modifier = Modifier.fillMaxSize()
      .windowInsetsPadding(WindowInsets.safeDrawing)
      .padding(horizontal = dimens.screenPaddingH, vertical = dimens.screenPaddingV),
    verticalArrangement = Arrangement.spacedBy(dimens.gap),
  ) {
    // Remembered so the control bar's callbacks keep their identity across recompositions.
    val onSearch = remember(ktv) { { ktv.openFromBar("bar:search", KtvPage.Songs) } }
    val onQueue = remember(ktv) { { ktv.openFromBar("bar:queue", KtvPage.Queue) } }
    // Keyed on view as well as ktv, so the callback captures the current view again when the
    // hosting view changes.
    val onSettings =
      remember(view, ktv) {
        {
          ScreenSnapshot.capture(view) // snapshot the screen before opening settings
          ktv.openFromBar("bar:settings", KtvPage.Settings)
        }
      }
    KtvControlBar(
      state = ktv.state,
      paused = ktv.paused,
      transport = ktv.transport,
      onSearch = onSearch,
      onQueue = onQueue,
      onSettings = onSettings,
      focusKey = ktv.focusKey,
    )
    // Show the page of the current entry.
    Box(
      modifier = Modifier.weight(1f).fillMaxWidth(),
      contentAlignment = Alignment.TopStart,
    ) {
      // Binding the page lets the `is` branches read its fields, such as length, kind, singer and
      // playlist, through smart casts.
      when (val page = ktv.entry.page) {
        KtvPage.Home -> HomePage(ktv, status)
        KtvPage.Songs -> SongsPage(ktv, status)
        KtvPage.TitleLengths -> TitleLengthsPage(ktv, status)
        is KtvPage.TitleLengthSongs -> SongsPage(ktv, status, page.length)
        KtvPage.Singers -> SingersPage(ktv, status)
        is KtvPage.Lists -> PlaylistsPage(ktv, status, kind = page.kind)
        KtvPage.Languages -> LanguagesPage(ktv, status)
        KtvPage.NewSongs -> {
          // Keyed on Unit, so this runs once each time the new-songs page enters composition, not
          // on every recomposition.
          LaunchedEffect(Unit) { ktv.catalog.markAddedSeen() }
          SongListPage(ktv, status, title = stringResource(R.string.browse_new), page = page, fetch = { it.newSongs() })
        }
        is KtvPage.SingerSongs -> SongListPage(ktv, status, title = ktv.label(page.singer.name), page = page, fetch = remember(page) { { it.singerSongs(page.singer.number) } })
        is KtvPage.PlaylistSongs -> SongListPage(ktv, status, title = ktv.label(page.playlist.name), page = page, fetch = remember(page) { { it.playlistSongs(page.playlist) } })
        is KtvPage.LanguageSongs -> SongListPage(ktv, status, title = ktv.label(page.language), page = page, fetch = remember(page) { { it.languageSongs(page.language) } })
        KtvPage.Queue -> QueuePage(ktv, status)
        KtvPage.History -> HistoryPage(ktv, status)
        KtvPage.Settings -> SubPage(
          ktv,
          null,
          { Text(stringResource(R.string.settings_screen_title)) },
        ) { ktv.settings(it) }
      }
    }

  }
}

/**
 * 4000 ms, so the clear confirmation lasts four seconds.
 */
private const val CLEAR_CONFIRM_MS = 4000L
private const val HISTORY_KEY = "history"
private const val LENGTH_RESULT_LIMIT = 5000
/**
 * The tag constants are public so code outside this file can refer to them. The key constants stay
 * private to this file.
 */
const val MINI_VIDEO_TAG = "ktv-mini-video"
private const val NEXT_PILL_KEY = "next-pill"
const val NEXT_PILL_TAG = "ktv-next-pill"
private const val QUEUE_PREVIEW_KEY = "queue-preview"
const val QUEUE_PREVIEW_TAG = "ktv-queue-preview"
private const val RESULT_LIMIT = 200
