/*
 * Renders every page of the KTV screen with Jetpack Compose. KtvPageContent draws the control bar
 * and then picks one page composable from the current entry's page. Most sub pages go through
 * SubPage, which places a left column (video or keyboard), a header bar with a back or home
 * button, and the content, according to the stacked, wideVideo and homeTwoColumns flags of
 * LocalKtvDimens. Pages load catalogue data through produceState or LaunchedEffect keyed on the
 * song count or the query, and keep their page index and grid state in ktv.entry. Focus is tracked
 * by string keys passed to ktv.focusKey and ktv.open; the queue and history pages also hold a
 * pending refocus that is applied one frame after a change.
 */
package com.pelsatia.caroke.ui.ktv

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.BrowseFeatures
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.PlaylistKind
import com.pelsatia.caroke.catalog.Singer
import com.pelsatia.caroke.catalog.SingerQuery
import com.pelsatia.caroke.catalog.SingerRegion
import com.pelsatia.caroke.catalog.SingerType
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.SongQuery
import com.pelsatia.caroke.catalog.TitleLengthGroup
import com.pelsatia.caroke.queue.QueueEntry
import com.pelsatia.caroke.ui.ScreenSnapshot
import kotlinx.coroutines.delay

// Lays out the control bar above the page chosen by the current entry.
@Composable
internal fun KtvPageContent(ktv: KtvContext, status: String?) {
  val dimens = LocalKtvDimens.current
  val view = LocalView.current
  // The safe-drawing insets come before the screen padding, so the padding is added inside the
  // system bars and cutouts rather than overlapping them.
  Column(
    modifier = Modifier.fillMaxSize()
      .windowInsetsPadding(WindowInsets.safeDrawing)
      .padding(horizontal = dimens.screenPaddingH, vertical = dimens.screenPaddingV),
    verticalArrangement = Arrangement.spacedBy(dimens.gap),
  ) {
    // Remembered so the control bar's callbacks keep their identity across recompositions.
    val onSearch = remember(ktv) { { ktv.openFromBar(BAR_SEARCH, KtvPage.Songs) } }
    val onQueue = remember(ktv) { { ktv.openFromBar(BAR_QUEUE, KtvPage.Queue) } }
    val onSettings =
      remember(view, ktv) {
        {
          ScreenSnapshot.capture(view) // snapshot the screen before opening settings
          ktv.openFromBar(BAR_SETTINGS, KtvPage.Settings)
        }
      }
    // The bar sits above the page box and takes its natural height; the page box below takes the
    // rest through weight(1f).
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
      // Object pages are matched by equality and data pages by `is`, which smart-casts `page` so
      // their fields (length, kind, singer, playlist, language) can be read in the branch.
      when (val page = ktv.entry.page) {
        KtvPage.Home -> HomePage(ktv, status)
        KtvPage.Songs -> SongsPage(ktv, status)
        KtvPage.TitleLengths -> TitleLengthsPage(ktv, status)
        is KtvPage.TitleLengthSongs -> SongsPage(ktv, status, page.length)
        KtvPage.Singers -> SingersPage(ktv, status)
        is KtvPage.Lists -> PlaylistsPage(ktv, status, kind = page.kind)
        KtvPage.Languages -> LanguagesPage(ktv, status)
        KtvPage.NewSongs -> {
          // Keyed on Unit, this runs once each time the new-songs page enters composition, so the
          // unseen-additions count is cleared on arrival. The home card subtitle then falls back
          // to its plain text.
          LaunchedEffect(Unit) { ktv.catalog.markAddedSeen() }
          // The fetch lambda is not remembered here. SongListPage's produceState keys only on the
          // page and the song count, so a new lambda on recomposition does not start a new query.
          SongListPage(ktv, status, title = stringResource(R.string.browse_new), page = page, fetch = { it.newSongs() })
        }
        is KtvPage.SingerSongs -> SongListPage(ktv, status, title = ktv.label(page.singer.name), page = page, fetch = remember(page) { { it.singerSongs(page.singer.number) } })
        is KtvPage.PlaylistSongs -> SongListPage(ktv, status, title = ktv.label(page.playlist.name), page = page, fetch = remember(page) { { it.playlistSongs(page.playlist) } })
        is KtvPage.LanguageSongs -> SongListPage(ktv, status, title = ktv.label(page.language), page = page, fetch = remember(page) { { it.languageSongs(page.language) } })
        KtvPage.Queue -> QueuePage(ktv, status)
        KtvPage.History -> HistoryPage(ktv, status)
        // Settings passes no left column, so SubPage uses its single-column layout, and the
        // content slot hands its modifier straight to ktv.settings.
        KtvPage.Settings -> SubPage(
          ktv,
          null,
          { Text(stringResource(R.string.nav_settings)) },
        ) { ktv.settings(it) }
      }
    }

  }
}

/**
 * How long the history page's clear button stays in its confirm state before it falls back, in
 * milliseconds.
 */
private const val CLEAR_CONFIRM_MS = 4000L
private const val HISTORY_KEY = "history"
/**
 * Result cap for a search limited to one title length. Unlimited searches use RESULT_LIMIT.
 */
private const val LENGTH_RESULT_LIMIT = 5000
/**
 * Constants ending in _TAG are public test tags set through testTag. Constants ending in _KEY are
 * private focus keys passed to ktv.focusKey and ktv.open.
 */
const val MINI_VIDEO_TAG = "ktv-mini-video"
private const val NEXT_PILL_KEY = "next-pill"
const val NEXT_PILL_TAG = "ktv-next-pill"
private const val QUEUE_PREVIEW_KEY = "queue-preview"
const val QUEUE_PREVIEW_TAG = "ktv-queue-preview"
private const val RESULT_LIMIT = 200

/** The live mini/background video, with the remote overlaid when remote UI state is present. */
@Composable
internal fun MiniVideoFor(context: KtvContext, status: String?, modifier: Modifier) {
    // With no remote UI state in the composition, only the video is drawn and the Box wrapper is
    // skipped.
    val remote = LocalRemoteUi.current
    if (remote == null) {
        MiniVideoOnly(context, status, modifier)
        return
    }
    Box(modifier = modifier) {
        // The video and the overlay both match the parent size, so the overlay lies exactly over
        // the video. It gets the video aspect from the player so it can fit that frame.
        MiniVideoOnly(context, status, Modifier.matchParentSize())
        val videoAspect = rememberVideoAspect(context.playback.player)
        // The QR code is shown only while the home page is open. On every other page the overlay
        // stays compact without it.
        RemoteOverlay(
            remote = remote,
            compact = true,
            showQr = context.entry.page == KtvPage.Home,
            modifier = Modifier.matchParentSize(),
            videoAspect = videoAspect,
        )
    }
}

/**
 * Wires the mini video to the queue and transport. It counts as opened while the queue is not
 * idle, and can start while songs are waiting. Starting it goes through togglePause, and opening
 * it goes to fullscreen.
 */
@Composable
private fun MiniVideoOnly(context: KtvContext, status: String?, modifier: Modifier) {
    val playback = context.playback
    MiniVideo(
        player = playback.player,
        opened = !context.state.queue.isIdle,
        canStart = context.state.queue.upcoming.isNotEmpty(),
        status = status,
        onOpen = context.openFullscreen,
        onStart = context.transport.togglePause,
        onIdle = remember(context) {
            {
                // The lambda is remembered per context but reads the entry's page when it is
                // called, so it always sees the current page and does nothing while the songs page
                // is already open.
                if (context.entry.page != KtvPage.Songs) context.openFromBar(VIDEO_KEY, KtvPage.Songs)
            }
        },
        modifier = modifier
            .testTag(MINI_VIDEO_TAG)
            .then(context.focusKey(VIDEO_KEY)),
        songId = context.state.queue.current?.song?.id,
        transferStats = playback.transferStats,
    )
}

/**
 * Left column of the home and sub pages, in three layouts: stacked pairs the video with the
 * now-playing block, wide video gives the video the whole column, and otherwise the video sits on
 * top with a panel below it.
 */
@Composable
private fun VideoColumn(context: KtvContext, status: String?, modifier: Modifier) {
    val d = LocalKtvDimens.current
    if (d.stacked) {
        // Stacked layout: video band paired with the now-playing block.
        HalfVideoBand(
            modifier = modifier,
            video = { m -> MiniVideoFor(context, status, m) },
            side = { m -> NowPlayingBlock(context, m) },
        )
    } else if (d.wideVideo) {
        // Wide video: the mini video fills the whole column.
        MiniVideoFor(context, status, modifier)
    } else {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(d.gap)) {
            // Full width at 16:9, so the video's height follows the column width; the panel below
            // takes whatever height is left.
            val miniModifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            MiniVideoFor(context, status, miniModifier)
            // On the queue page the page itself lists the queue, so the preview gives way to the
            // now-playing block there.
            if (d.homeTwoColumns && context.entry.page != KtvPage.Queue) {
                // Two-column home: the queue preview sits below the player.
                QueuePreview(
                    context,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .then(context.focusKey(QUEUE_PREVIEW_KEY)),
                )
            } else {
                NowPlayingBlock(context, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

// A full-width video-led band with a side panel.
@Composable
private fun HalfVideoBand(
    modifier: Modifier,
    video: @Composable (Modifier) -> Unit,
    side: @Composable (Modifier) -> Unit,
) {
    // Used for the stacked layout. The video and side panel split the width equally, and the
    // band's height is derived from that half width.
    val dims = LocalKtvDimens.current
    // Resolve a concrete video height so the row’s `fillMaxHeight` children have a bound height.
    BoxWithConstraints(modifier) {
        val rowW = maxWidth
        // gap = dims.gap (between video & side)
        val colW: Dp = (rowW - dims.gap) / 2
        // 0.5625 is 9/16. For example, a 1000dp width with a 16dp gap gives two 492dp columns and
        // a band height of 276.75dp.
        val videoH: Dp = colW * 0.5625f // 16:9 aspect
        Row(
            Modifier
                .fillMaxWidth()
                .height(videoH),
            horizontalArrangement = Arrangement.spacedBy(dims.gap),
            verticalAlignment = Alignment.Top,
        ) {
            // Both children weigh 1f, so each gets exactly the colW used to compute the height,
            // and the video keeps its 16:9 frame.
            video(Modifier.weight(1f).fillMaxHeight())
            side(Modifier.weight(1f).fillMaxHeight())
        }
    }
}

// Shows the queue's current song and the next one up.
@Composable
private fun NowPlayingBlock(
    ktv: KtvContext,
    modifier: Modifier,
) {
    val q = ktv.state.queue
    KtvBlock(null, modifier = modifier) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // `let` returns the Text's Unit, which is not null, so the empty-queue text shows only
            // when there is no current entry.
            q.current?.let { entry ->
                val song = ktv.display(entry)
                Text(
                    stringResource(R.string.ktv_now_playing, song.title),
                    style = titleStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    song.singer,
                    style = secondaryStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } ?: Text(stringResource(R.string.queue_empty), style = titleStyle(), maxLines = 1)
            // Only the head of the upcoming list is shown. With nothing upcoming the line is left
            // out entirely.
            q.upcoming.firstOrNull()?.let { entry ->
                val song = ktv.display(entry)
                Text(
                    stringResource(R.string.queue_up_next, "${song.title} - ${song.singer}"),
                    style = secondaryStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Compact "up next" button for a row. It composes nothing when nothing is upcoming, and opens the
 * queue page with its own focus key.
 */
@Composable
private fun RowScope.NextPill(context: KtvContext, availableWidth: Dp) {
    val entry = context.state.queue.upcoming.firstOrNull() ?: return
    val song = context.display(entry.song)
    val palette = LocalKtvSkin.current.palette
    val onClick = remember(context) { { context.open(NEXT_PILL_KEY, KtvPage.Queue) } }
    // Capped at 45% of the width it is given, e.g. 360dp out of 800dp. The title then ellipsizes
    // rather than pushing its neighbours aside.
    KtvBlock(
        onClick = onClick,
        modifier =
            Modifier
                .widthIn(max = availableWidth * 0.45f)
                .fillMaxHeight()
                .testTag(NEXT_PILL_TAG)
                .then(context.focusKey(NEXT_PILL_KEY)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(LocalKtvDimens.current.icon),
                tint = palette.icon,
            )
            Text(
                stringResource(R.string.queue_up_next, song.title),
                style = secondaryStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Video width follows the frame ratio of the height, but leaves room for two song columns
// and never shrinks below the left column width.
@Composable
private fun wideVideoWidth(
    maxWidth: Dp,
    maxHeight: Dp,
): Dp {
    val dimens = LocalKtvDimens.current
    // `fixed` is the room kept for two song columns and the gap between them. Another gap is
    // subtracted for the space between the video and the rest.
    val fixed = dimens.songColumnMin * 2 + dimens.gap
    // For example, with songColumnMin 300dp and gap 16dp, fixed is 616dp. On a 1600dp width the
    // cap is 968dp, so a height-based width of 711dp wins. The result is then raised to leftColumn
    // if it is smaller.
    return minOf(maxHeight * dimens.videoFrameRatio, maxWidth - dimens.gap - fixed).coerceAtLeast(dimens.leftColumn)
}

// =================== Home =============================================================

@Composable
private fun HomePage(context: KtvContext, status: String?) {
    val dimens = LocalKtvDimens.current
    // The song count is nullable until the catalogue reports it; the null case is treated as 0
    // below.
    val songCount by context.catalog.songCount.collectAsState()
    val catalogRevision by context.catalog.catalogRevision.collectAsState()
    // The number of newly added songs not yet seen. Opening the new-songs page clears it.
    val addedUnseen by context.catalog.addedUnseen.collectAsState()
    // Which categories the catalogue can browse. Recomputed whenever the song count or the
    // catalogue revision changes.
    val features by produceState(
        initialValue = BrowseFeatures.NONE,
        songCount,
        catalogRevision,
    ) { value = context.catalog.browseFeatures() }
    // A missing count becomes 0, which gives the songs card no subtitle.
    val count = songCount ?: 0
    // Songs card subtitle: counts of 10,000 and up are shown in units of 10,000.
    val songsSub = when {
        // Integer division, so 123,456 songs becomes 12 units of 10,000; 9,999 songs instead uses
        // the plain count text.
        count >= 10_000 -> stringResource(R.string.ktv_card_songs_sub_wan, count / 10_000)
        count > 0 -> stringResource(R.string.ktv_card_songs_sub, count)
        else -> null
    }
    // Categories the catalogue can't browse drop out of the grid: a wide row wraps instead of
    // leaving a hole, so the cards reflow to fill the space.
    val categories = listOfNotNull(
        HomeCard("card:songs", R.string.ktv_card_songs, songsSub, KtvIcons.musicNote, CardKind.SONGS, KtvPage.TitleLengths),
        HomeCard("card:singers", R.string.browse_singers, stringResource(R.string.ktv_card_singers_sub), Icons.Filled.Person, CardKind.SINGERS, KtvPage.Singers).takeIf { features.singers },
        HomeCard("card:charts", R.string.browse_charts, stringResource(R.string.ktv_card_charts_sub), KtvIcons.trendingUp, CardKind.CHARTS, KtvPage.Lists(PlaylistKind.CHART)).takeIf { features.playlists },
        HomeCard("card:themes", R.string.browse_themes, stringResource(R.string.ktv_card_themes_sub), Icons.Filled.Favorite, CardKind.THEMES, KtvPage.Lists(PlaylistKind.THEME)).takeIf { features.playlists },
        HomeCard("card:languages", R.string.browse_languages, stringResource(R.string.ktv_card_languages_sub), KtvIcons.translate, CardKind.LANGUAGES, KtvPage.Languages),
        HomeCard("card:new",
            R.string.browse_new,
            if (addedUnseen > 0) stringResource(R.string.ktv_card_new_added, addedUnseen) else stringResource(R.string.ktv_card_new_sub),
            Icons.Filled.Star, CardKind.NEW_SONGS, KtvPage.NewSongs,
        ).takeIf { features.newSongs },
    )
    // Wide-video layout leaves the grid less room, so wrap earlier — 2 columns, not 3.
    val columns = if (dimens.wideVideo) 2 else 3
    // One grid lambda is shared by all four layouts, so each layout only decides where the grid
    // goes and what modifier it gets.
    val grid: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(dimens.gap), horizontalAlignment = Alignment.Start) {
            // Cards are cut into rows of `columns`. For example, five cards at three columns give
            // rows of three and two, and each row weighs 1f, so all rows get equal height.
            categories.chunked(columns).forEachIndexed { rowIndex, row ->
                Row(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dimens.gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEachIndexed { colIndex, card ->
                        // The first card takes the initial focus.
                        val isInitial = rowIndex == 0 && colIndex == 0
                        // Each card opens its page through context.open with its own key, so focus
                        // can return to this card when the user backs out.
                        KtvCategoryCard(
                            stringResource(card.label),
                            card.subtitle, card.icon, card.kind, { context.open(card.key, card.page) },
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .then(if (isInitial) Modifier.focusRequester(context.initialFocus) else Modifier)
                                .then(context.focusKey(card.key)),
                        )
                    }
                    // A short row gets spacers for its missing cells. A last row of two at three
                    // columns gets one spacer, so its cards keep the same width as the full rows
                    // above.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }  // keep filled rows' cell widths
                }
            }
        }
    }
    when {
        // Stacked: a video band with the queue beside it, over the category grid.
        dimens.stacked -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(dimens.gap), horizontalAlignment = Alignment.Start) {
            // The side panel of the band is the queue preview rather than the now-playing block
            // used by the stacked sub pages.
            HalfVideoBand(
                Modifier.fillMaxWidth(),
                video = { m -> MiniVideoFor(context, status, m) },
                side = { m -> QueuePreview(context, m.then(context.focusKey(QUEUE_PREVIEW_KEY))) },
            )
            // The grid takes whatever height is left under the band.
            grid(Modifier.weight(1f).fillMaxWidth())
        }
        // Two columns: the player (16:9) over the queue on the left, the category grid on the right.
        dimens.homeTwoColumns -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(dimens.gap), verticalAlignment = Alignment.Top) {
            // The left column has a fixed width of leftColumn, with the 16:9 video on top and the
            // queue preview filling the rest.
            Column(Modifier.width(dimens.leftColumn).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(dimens.gap), horizontalAlignment = Alignment.Start) {
                MiniVideoFor(context, status, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                QueuePreview(context, Modifier.fillMaxWidth().weight(1f).then(context.focusKey(QUEUE_PREVIEW_KEY)))
            }
            grid(Modifier.weight(1f).fillMaxHeight())  // fills the right column as a full-height grid
        }
        // Wide video: the video strip, the queue column, then the category grid.
        dimens.wideVideo -> BoxWithConstraints(Modifier.fillMaxSize()) {
            // BoxWithConstraints supplies the real width and height, so the video strip can be
            // sized from both.
            val videoWidth = wideVideoWidth(maxWidth, maxHeight)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(dimens.gap), verticalAlignment = Alignment.Top) {
                MiniVideoFor(context, status, Modifier.width(videoWidth).fillMaxHeight())
                // The queue column has a fixed width, and the grid takes the width left after the
                // video and queue.
                QueuePreview(context, Modifier.width(dimens.queueColumn).fillMaxHeight().then(context.focusKey(QUEUE_PREVIEW_KEY)))
                grid(Modifier.weight(1f).fillMaxHeight())
            }
        }
        // Normal-height: control column + category grid + queue column.
        else -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(dimens.gap), verticalAlignment = Alignment.Top) {
            // VideoColumn picks its own inner layout from the same dimens flags.
            VideoColumn(context, status, Modifier.width(dimens.leftColumn).fillMaxHeight())
            grid(Modifier.weight(1f).fillMaxHeight())  // 3 columns normally
            // The queue preview is last here, so it sits on the right edge. In the other layouts
            // it is next to the video.
            QueuePreview(context, Modifier.width(dimens.queueColumn).fillMaxHeight().then(context.focusKey(QUEUE_PREVIEW_KEY)))
        }
    }
}

/** A card on the home screen. */
private data class HomeCard(
    val key: String,
    @StringRes val label: Int,
    val subtitle: String?,
    val icon: ImageVector,
    val kind: CardKind,
    val page: KtvPage,
)

// Queue preview card: lists the current song and the upcoming songs, and opens
// the songs or queue page when the card is tapped.
@Composable
private fun QueuePreview(context: KtvContext, modifier: Modifier) {
    val queue = context.state.queue
    /**
     * The current entry goes in with a null number, and each upcoming entry with its 1-based
     * position, e.g. current, then 1, 2, 3.
     */
    val entries = buildList<Pair<Int?, Song>> {
        queue.current?.let { add(null to context.display(it)) }
        queue.upcoming.forEachIndexed { index, entry -> add((index + 1) to context.display(entry)) }
    }
    /**
     * The context is read here because moreText is a plain lambda that can't read composition
     * locals; the label is then built from resources with getString.
     */
    val localContext = LocalContext.current
    val wideVideo = LocalKtvDimens.current.wideVideo
    /**
     * The title counts only the upcoming songs, not the one playing.
     */
    StyledQueuePreview(
        title = stringResource(R.string.ktv_queue_title, queue.upcoming.size),
        entries = entries,
        emptyText = stringResource(R.string.queue_empty),
        moreText = { more: Int -> queueMoreLabel(localContext, wideVideo, more) },
        onOpen = {
            // With the wide video layout an empty queue sends the user to the song list instead.
            if (wideVideo && entries.isEmpty()) context.open(QUEUE_PREVIEW_KEY, KtvPage.Songs)
            else context.open(QUEUE_PREVIEW_KEY, KtvPage.Queue)
        },
        modifier = modifier.testTag(QUEUE_PREVIEW_TAG),
    )
}

/**
 * Wide video uses the short "more" string. Both strings are formatted with the count of entries
 * not shown.
 */
private fun queueMoreLabel(c: Context, wideVideo: Boolean, more: Int): String =
    c.getString(if (wideVideo) R.string.ktv_queue_more_short else R.string.ktv_queue_more, more)

/**
 * Lays out a sub page: a bar with the back/home button and the header, an optional left
 * column and the content. The arrangement is stacked, wide-video or side by side,
 * depending on the current dimens.
 */
@Composable
private fun SubPage(
    ktv: KtvContext,
    left: (@Composable (Modifier) -> Unit)?,
    header: @Composable RowScope.() -> Unit,
    keyboard: Boolean = false,
    content: @Composable (Modifier) -> Unit,
) {
    // The back button, header and trailing slot are built by one local composable, so all three
    // layouts below share the same bar.
    val d = LocalKtvDimens.current

    @Composable
    fun headerBar(trailing: @Composable RowScope.() -> Unit) =
        Row(
            Modifier.fillMaxWidth().height(d.barHeight),
            horizontalArrangement = Arrangement.spacedBy(d.gap),
            verticalAlignment = Alignment.Top,
        ) {
            // At depth 1 or less the button is labelled and drawn as home; deeper it is a back
            // arrow. Both call ktv.back.
            val backTitle = if (ktv.depth <= 1) R.string.ktv_home else R.string.back
            val backIcon = if (ktv.depth <= 1) Icons.Filled.Home else Icons.AutoMirrored.Filled.ArrowBack
            // Dimens can fix the button's width; when they leave it unspecified it is 2.6 keys
            // wide, e.g. 156dp for a 60dp key.
            val backWidth = if (d.backButtonWidth != Dp.Unspecified) d.backButtonWidth else d.key * 2.6f
            // The back button holds ktv.backFocus, which the queue and history pages request when
            // their list has nothing left to focus.
            KtvButton(
                stringResource(backTitle),
                backIcon,
                ktv.back,
                Modifier.width(backWidth).fillMaxHeight().focusRequester(ktv.backFocus),
            )
            header()
            trailing()
        }

    // Stacked dimens, or no left column at all, give one column. A left panel, when present, spans
    // the width above the header bar.
    if (d.stacked || left == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(d.gap)) {
            left?.invoke(Modifier.fillMaxWidth())
            headerBar {}
            content(Modifier.weight(1f).fillMaxWidth())
        }
        return
    }
    // Keyboard pages skip this branch even in wide video, because the keyboard column needs the
    // plain side-by-side widths.
    if (d.wideVideo && !keyboard) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val videoWidth = wideVideoWidth(maxWidth, maxHeight)
            // Width left for the header and content column once the video strip and the gap are
            // taken out.
            val stackedContentWidth = maxWidth - videoWidth - d.gap
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(d.gap)) {
                // `left` is known to be non-null here, since the null case returned in the column
                // branch above.
                left(Modifier.width(videoWidth).fillMaxHeight())
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(d.gap),
                ) {
                    headerBar {
                        // The transport panel is 38% of the content width but no less than 240dp.
                        // For example, 1600dp minus a 711dp video and a 16dp gap leaves 873dp,
                        // giving about 332dp.
                        KtvBlock(
                            null,
                            Modifier.width((stackedContentWidth * 0.38f).coerceAtLeast(240.dp)).fillMaxHeight(),
                        ) {
                            KtvTransportPanel(ktv, Modifier.fillMaxSize().padding(d.gap * 0.4f), wide = true)
                        }
                    }
                    content(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
        return
    }
    // Side by side: a keyboard page gets the keyboardColumn width for its left panel, and every
    // other page gets leftColumn.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(d.gap), verticalAlignment = Alignment.Top) {
        left(Modifier.width(if (keyboard) d.keyboardColumn else d.leftColumn).fillMaxHeight())
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(d.gap)) {
            headerBar {}
            content(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/** Title block: the title on one line; the subtitle rides along on the right only when the
 *  wide video layout is on. */
@Composable
private fun RowScope.TitleBlock(title: String, subtitle: String? = null) {
    val d = LocalKtvDimens.current
    KtvBlock(null, Modifier.weight(1f).fillMaxHeight()) {
        // The subtitle is dropped entirely outside the wide video layout, even when a caller
        // supplies one.
        val sub = subtitle.takeIf { d.wideVideo }
        if (sub == null) {
            Text(
                title,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                style = titleStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With weight(1f, fill = false) the title takes only the room it needs and
                // ellipsizes when space runs short, while the subtitle keeps its full width
                // without wrapping.
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = titleStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = secondaryStyle(),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/** The segments as one lazy row of letter chips; only visible ones compose.
 *  Each entry is (label, selected). */
@Composable
private fun RowScope.Segments(
    segments: List<List<Pair<String, Boolean>>>,
    onSegmentTap: (col: Int, seg: Int) -> Unit,
) {
    val d = LocalKtvDimens.current
    // Every group is flattened into one list of (group index, index within group, entry), so all
    // groups scroll in a single lazy row.
    val flat = segments.flatMapIndexed { col, line ->
        line.mapIndexed { seg, pair -> Triple(col, seg, pair) }
    }
    LazyRow(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(d.keyGap),
    ) {
        // The key joins the group and chip indexes, e.g. "1:0" for the first chip of the second
        // group, so keys stay unique even when labels repeat across groups.
        items(
            flat,
            key = { "${it.first}:${it.second}" },
        ) { (col, seg, value) ->
            val (label, selected) = value
            // Chip width and font size scale with the key size: a 60dp key gives chips at least
            // 32.4dp wide with 38.4dp text, and the width never goes below 24dp.
            SegmentChip(
                label = label,
                selected = selected,
                width = (d.key * 0.54f).coerceAtLeast(24.dp),
                fontSize = d.key * 0.64f,
                onClick = { onSegmentTap(col, seg) },
            )
        }
    }
}

/** One segment chip: highlighted while [selected]; at least [width] wide. */
@Composable
private fun SegmentChip(label: String, selected: Boolean, width: Dp, fontSize: Dp, onClick: () -> Unit) {
    // The selected tone marks the chip for the active choice. The chip grows past its minimum
    // width to fit the label and its padding.
    KtvBlock(
        onClick,
        Modifier.widthIn(min = width).fillMaxHeight(),
        tone = if (selected) BlockTone.SELECTED else BlockTone.NORMAL,
    ) {
        // Only the chip's font size is converted to sp through asSp; its width stays in dp.
        Text(label, fontSize = fontSize.asSp(), maxLines = 1, modifier = Modifier.padding(horizontal = 8.dp))
    }
}

/** Pause, skip and (when [wide]) restart, for the sub page header of the wide-video layout. */
@Composable
private fun KtvTransportPanel(ktv: KtvContext, modifier: Modifier, wide: Boolean) {
    // Transport only acts while a song is loaded, as on the control bar.
    val busy = !ktv.state.queue.isIdle
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(LocalKtvDimens.current.keyGap)) {
        // All buttons share one weighted cell modifier, so they split the panel's width equally,
        // whether there are two buttons or three.
        val cell = Modifier.weight(1f).fillMaxHeight()
        // The label and icon swap with the paused state: a resume label with the play icon while
        // paused, otherwise a pause label with the pause icon.
        KtvButton(
            stringResource(if (ktv.paused) R.string.player_resume else R.string.player_pause),
            if (ktv.paused) Icons.Filled.PlayArrow else KtvIcons.pause,
            ktv.transport.togglePause, cell, vertical = true, enabled = busy, horizontalPadding = 4.dp,
        )
        KtvButton(stringResource(R.string.queue_skip), KtvIcons.skipNext, ktv.transport.skip, cell, vertical = true, enabled = busy, horizontalPadding = 4.dp)
        // Restart is added only when `wide` is set; without it the panel has just the pause and
        // skip buttons.
        if (wide) KtvButton(stringResource(R.string.queue_restart), KtvIcons.replay, ktv.transport.restart, cell, vertical = true, enabled = busy, horizontalPadding = 4.dp)
    }
}

/**
 * 歌曲格（翻頁 + 選歌卡）。[requester] 讓上層把程式焦點交給它（null 時不取焦點）。
 * [resetKey] 直接交給 PagedGrid：變動時清單回到頂端。
 */
@Composable
private fun SongPages(
    ktv: KtvContext,
    list: List<CatalogSong>?,
    modifier: Modifier,
    requester: FocusRequester? = ktv.initialFocus,
    resetKey: Any? = null,
) {
    val dimens = LocalKtvDimens.current
    // The page index and grid state live on the current entry, so returning to this page restores
    // the same page and scroll.
    PagedGrid(
        items = list,
        page = ktv.entry.pageIndex,
        onPage = { ktv.entry.pageIndex = it },
        rowHeight = dimens.rowHeight,
        columnMin = dimens.songColumnMin,
        empty = stringResource(R.string.no_results),
        modifier = modifier,
        firstFocus = requester,
        gridState = ktv.entry.gridState,
        key = resetKey,
    ) { index, song, cellModifier ->
        StyledSongRow(
            song = ktv.display(song),
            mark = ktv.marks[song.number],
            onClick = { ktv.pick(song) },
            actions = listOf(insertAction { ktv.insert(song) }),
            modifier = cellModifier,
            pickModifier = ktv.focusKey("song:${song.number}"),
            number = index + 1,
        )
    }
}

/** 歌名字數標籤：0 為其他，10 以上合併為長歌名；[tile] 選格子用的字串。 */
@Composable
fun titleLengthLabel(length: Int, tile: Boolean = false): String = when {
    // For example, a length of 4 gives the chars label with 4, and 12 gives the long-title label
    // with 10, as does 10 itself.
    length == 0 -> stringResource(
        if (tile) R.string.ktv_title_other_tile else R.string.ktv_title_other,
    )
    length >= 10 -> stringResource(R.string.ktv_title_long, 10)
    else -> stringResource(R.string.ktv_title_chars, length)
}

/**
 * 「按歌名字數找歌」：每個字數一格，末格為全部歌曲。
 * 字數分組還沒載入時不給格子。
 */
@Composable
private fun TitleLengthsPage(ktv: KtvContext, status: String?) {
    val dimens = LocalKtvDimens.current
    val songCount by ktv.catalog.songCount.collectAsState()
    // Re-fetched whenever the song count changes. It stays null until the first result, which
    // keeps the grid from getting any tiles.
    val groups by produceState<List<TitleLengthGroup>?>(null, songCount) {
        value = ktv.catalog.titleLengths()
    }
    val allLabel = stringResource(R.string.ktv_title_all)
    // Each group is carried as a Playlist with the number "length:N" so it can reuse PlaylistKind
    // tiles. The number doubles as the tile's focus key.
    val tiles = groups?.map { group ->
        group to Playlist(
            number = "length:${group.length}", kind = PlaylistKind.THEME,
            name = titleLengthLabel(group.length, tile = true), songCount = group.count,
        )
    }?.plus(null to Playlist(
        number = "length:all", kind = PlaylistKind.THEME,
        name = allLabel, songCount = songCount ?: 0,
    ))
    SubPage(ktv, { modifier -> VideoColumn(ktv, status, modifier) }, {
        TitleBlock(
            stringResource(R.string.ktv_card_songs),
            songCount?.let { count -> stringResource(R.string.song_count, count) })
    }) { modifier ->
        PagedGrid(
            items = tiles, page = ktv.entry.pageIndex, onPage = { ktv.entry.pageIndex = it },
            rowHeight = dimens.rowHeight * 1.4f, columnMin = dimens.tileColumnMin * 0.8f,
            empty = stringResource(R.string.no_results),
            modifier = modifier,
            firstFocus = ktv.initialFocus, gridState = ktv.entry.gridState,
        ) { _, item, cellModifier ->
            val playlist = item.second
            // A group tile opens the songs of that length; the "all" tile's group is null and it
            // opens the songs page.
            val group = item.first
            val key = playlist.number
            // Opening a length tile passes its number as the focus key, so the same tile regains
            // focus when the user backs out.
            TitleLengthRow(
                label = playlist.name, count = playlist.songCount,
                onClick = { ktv.open(key, if (group == null) KtvPage.Songs else KtvPage.TitleLengthSongs(group.length)) },
                modifier = cellModifier.then(ktv.focusKey(key)),
            )
        }
    }
}

// Song search page: keyboard, language filter and the matching songs.
// With a length limit it works on the length search instead of the main search.
@Composable
private fun SongsPage(ktv: KtvContext, status: String?, limit: Int? = null) {
    val songCount by ktv.catalog.songCount.collectAsState()
    // The main search and the length search are separate states, so each keeps its own query,
    // language and results while the user moves between them.
    val search = if (limit == null) ktv.search else ktv.lengthSearch
    val query = search.query
    val language = search.language
    val languages by produceState(emptyList<String>(), songCount) { value = ktv.catalog.languages() }
    // A new key cancels the running effect, so while the user types only the last query, 150ms
    // after its keystroke, reaches the catalogue.
    LaunchedEffect(query, language, songCount, limit) {
        // Debounce typing unless these results are already shown
        if (query.isNotBlank() && search.resultsFor != (query to language)) delay(150)
        // The cap is 200 results for the main search and 5000 for a length search. The length
        // itself is passed as the last field of the query.
        search.results = ktv.catalog.search(SongQuery(query, language, if (limit == null) RESULT_LIMIT else LENGTH_RESULT_LIMIT, limit))
        // Recorded only after results arrive. On a later visit with the same query and language
        // the debounce is skipped, and the grid already has results.
        search.resultsFor = query to language
    }
    SubPage(
        ktv = ktv,
        left = { pageModifier ->
            KeyboardColumn(
                query = query,
                hint = stringResource(R.string.ktv_song_hint),
                abcHint = stringResource(R.string.ktv_song_hint_abc),
                onQueryChange = { search.query = it; ktv.entry.pageIndex = 0 },
                video = { m -> MiniVideoFor(ktv, status, m) },
                modifier = pageModifier,
                firstKeyFocusRequester = ktv.initialFocus
            )
        },
        header = {
            if (limit != null) {
                val dimensions = LocalKtvDimens.current
                // A selected-tone block at least two keys wide shows which title length is being
                // searched.
                KtvBlock(null, Modifier.widthIn(min = dimensions.key * 2).fillMaxHeight(), BlockTone.SELECTED) {
                    Text(titleLengthLabel(limit))
                }
            }
            val segments = listOf(
                listOf(stringResource(R.string.language_all) to (language == null)) +
                    languages.map { ktv.label(it) to (it == language) },
            )
            Segments(segments) { _, option -> search.language = if (option == 0) null else languages[option - 1]; ktv.entry.pageIndex = 0 }
        },
        keyboard = true
    ) { blockModifier -> SongPages(ktv, search.results.takeIf { search.resultsFor != null }, blockModifier, null, query to language) }
}

// Singers page of the KTV screen: it filters singers by region and type,
// loads them into a grid, and shows the keyboard and the sub-page around them.
@Composable
private fun SingersPage(ktv: KtvContext, status: String?) {
    val d = LocalKtvDimens.current
    val filter = ktv.singerFilter
    // The OTHER region and type are left out of the filter chips.
    val regions = SingerRegion.entries.filterNot { it == SingerRegion.OTHER }
    val types = SingerType.entries.filterNot { it == SingerType.OTHER }
    // The filter keeps keys, not enum values. A key that matches no listed entry resolves to null,
    // which means no filter.
    val region = regions.find { it.key == filter.region }
    val type = types.find { it.key == filter.type }
    // The query uses the trimmed text but the key uses the raw text, so typing a trailing space
    // starts a new query with the same search text.
    val singers by produceState<List<Singer>?>(null, region, type, filter.text) {
        value = ktv.catalog.singers(SingerQuery(region = region, type = type, text = filter.text.trim()))
    }
    SubPage(
        ktv,
        left = { modifier ->
        KeyboardColumn(
            query = filter.text,
            hint = stringResource(R.string.ktv_singer_hint),
            abcHint = stringResource(R.string.ktv_singer_hint_abc),
            onQueryChange = remember(filter, ktv) {
                {
                        // Each edit goes back to page 0, so a narrowed list is never shown from a
                        // page past its end.
                        newText ->
                    filter.text = newText
                    ktv.entry.pageIndex = 0
                }
            },
            modifier = modifier,
            video = { m -> MiniVideoFor(ktv, status, m) },
            firstKeyFocusRequester = ktv.initialFocus,
        )
    },
    header = {
        SingerFilterSegments(region, regions, type, types, filter, ktv)
    }, keyboard = true, content = { modifier ->
    PagedGrid(
        items = singers,
        page = ktv.entry.pageIndex,
        onPage = remember(ktv) { { i -> ktv.entry.pageIndex = i } },
        rowHeight = d.rowHeight,
        columnMin = d.tileColumnMin,
        empty = stringResource(R.string.no_results),
        modifier = modifier,
        gridState = ktv.entry.gridState,
        key = Triple(region, type, filter.text),
    ) { _, s, cellModifier ->
        // Singers are keyed by number, so backing out of a singer's songs refocuses the tile.
        val key = "singer:" + s.number
        // Each tile shows the singer's display name and opens that singer's songs.
        LabelTile(
            ktv.label(s.name),
            { ktv.open(key, KtvPage.SingerSongs(s)) },
            cellModifier.then(ktv.focusKey(key)),
        )
    }
})
}

/** Region and type filters of the singers page, as two segment groups in the header. */
@Composable
private fun RowScope.SingerFilterSegments(
    region: SingerRegion?,
    regions: List<SingerRegion>,
    type: SingerType?,
    types: List<SingerType>,
    filter: KtvSingerFilter,
    ktv: KtvContext,
) {
    // The same "all" string heads both groups. Only its position tells regions and types apart.
    val all = stringResource(R.string.language_all)
    // Column 0 holds the regions and column 1 the types; the first entry of each is "all".
    val segments = listOf(
        listOf(all to (region == null)) + regions.map { stringResource(regionLabel(it)) to (it == region) },
        listOf(all to (type == null)) + types.map { stringResource(typeLabel(it)) to (it == type) },
    )
    // Segment 0 gives getOrNull(-1), which is null and so clears that filter. For example, group
    // 1, segment 2 sets the type to types[1].key.
    Segments(segments) { col, seg ->
        if (col == 0) filter.region = regions.getOrNull(seg - 1)?.key
        else filter.type = types.getOrNull(seg - 1)?.key
        // A new filter starts the results again on the first page.
        ktv.entry.pageIndex = 0
    }
}

/**
 * Charts or themes, chosen by kind. The list is fetched once per kind, shown in a grid of taller
 * tiles, and each tile opens that playlist's songs.
 */
@Composable
private fun PlaylistsPage(ktv: KtvContext, status: String?, kind: PlaylistKind) {
    val d = LocalKtvDimens.current
    // Keyed only on kind, so unlike the language and title-length pages this list is not
    // re-fetched when the song count changes.
    val playlists by produceState<List<Playlist>?>(null, kind) { value = ktv.catalog.playlists(kind) }
    SubPage(
        ktv,
        left = { m -> VideoColumn(ktv, status, m) },
        header = {
            TitleBlock(
                stringResource(if (kind == PlaylistKind.CHART) R.string.browse_charts else R.string.browse_themes),
                playlists?.let { stringResource(R.string.ktv_item_count, it.size) },
            )
        },
        content = { m ->
            PagedGrid(
                items = playlists, page = ktv.entry.pageIndex, onPage = { ktv.entry.pageIndex = it },
                rowHeight = d.rowHeight * 1.4f, columnMin = d.tileColumnMin,
                empty = stringResource(R.string.no_results),
                modifier = m, firstFocus = ktv.initialFocus,
                gridState = ktv.entry.gridState,
            ) { index, playlist, itemModifier ->
                val focusKey = "playlist:" + playlist.kind + ":" + playlist.number
                // The focus key joins the kind and number, so a chart and a theme with the same
                // number keep separate keys. The tile also gets its index in the list.
                PlaylistTile(
                    playlist,
                    ktv.label(playlist.name),
                    {
                        ktv.open(focusKey, KtvPage.PlaylistSongs(playlist))
                    },
                    itemModifier.then(ktv.focusKey(focusKey)),
                    index,
                )
            }
        },
    )
}

/**
 * Lists the catalogue's languages in a grid beside the video column. Each tile opens the songs in
 * that language.
 */
@Composable
private fun LanguagesPage(ktv: KtvContext, status: String?) {
    val d = LocalKtvDimens.current
    val songCount by ktv.catalog.songCount.collectAsState()
    // Null until the first load, so the header shows no count yet. The list reloads when the song
    // count changes.
    val languages by produceState<List<String>?>(null, songCount) { value = ktv.catalog.languages() }
    SubPage(
        ktv,
        left = { m -> VideoColumn(ktv, status, m) },
        header = {
            TitleBlock(
                stringResource(R.string.browse_languages),
                languages?.let { stringResource(R.string.ktv_item_count, it.size) },
            )
        },
        content = { m ->
            PagedGrid(
                items = languages, page = ktv.entry.pageIndex, onPage = { ktv.entry.pageIndex = it },
                rowHeight = d.rowHeight, columnMin = d.tileColumnMin * 0.8f,
                empty = stringResource(R.string.no_results),
                modifier = m, firstFocus = ktv.initialFocus,
                gridState = ktv.entry.gridState,
            ) { _, language, itemModifier ->
                val focusKey = "language:" + language
                LabelTile(
                    ktv.label(language),
                    {
                        // The language string is used both in the focus key and as the page
                        // parameter, and its label is drawn through ktv.label.
                        ktv.open(focusKey, KtvPage.LanguageSongs(language))
                    },
                    itemModifier.then(ktv.focusKey(focusKey)),
                )
            }
        },
    )
}

/** 子頁：左欄影片控制、右欄歌曲清單，標題旁顯示歌曲數。
 * [page] 或曲庫歌數變動時重新載入清單。 */
@Composable
private fun SongListPage(
    ktv: KtvContext,
    status: String?,
    title: String,
    page: KtvPage,
    fetch: suspend (CatalogRepository) -> List<CatalogSong>,
) {
    // The song count is collected here only to serve as a key for the query below.
    val catalogSize by ktv.catalog.songCount.collectAsState()
    // Keyed on page and catalogSize, so switching pages or changing the catalog reruns the
    // query; stays null until the first result, so the header shows no count while loading.
    val songs = produceState<List<CatalogSong>?>(null, page, catalogSize) {
        value = fetch(ktv.catalog)
    }
    // The song grid takes the default initial focus from SongPages, and the header count is the
    // size of the fetched list.
    SubPage(
        ktv,
        left = { VideoColumn(ktv, status, it) },
        header = { TitleBlock(title, songs.value?.let { stringResource(R.string.song_count, it.size) }) },
    ) { pageModifier ->
        SongPages(ktv, songs.value, pageModifier)
    }
}

/** 清單欄的最小寬度；不依列數排版時放寬為十倍。 */
@Composable
private fun listColumnMin(): Dp =
    with(LocalKtvDimens.current) { if (fitRows) songColumnMin else songColumnMin * 10 }

/**
 * The play queue in a paged grid: the current song first, unnumbered, then upcoming songs numbered
 * from 1. Each upcoming song can be moved up to next or removed, and after either action focus is
 * moved to a chosen row or to the back button.
 */
@Composable
private fun QueuePage(ktv: KtvContext, status: String?) {
    val d = LocalKtvDimens.current
    val queue = ktv.state.queue
    val rows = buildList {
        queue.current?.let { add(QueueRow(null, it)) }
        queue.upcoming.forEachIndexed { i, e -> add(QueueRow(i + 1, e)) }
    }
    // 1 when a song is playing, so row indexes of upcoming songs start after it.
    val nowOffset = if (queue.current != null) 1 else 0
    // Pending focus move after the queue changes; row -1 sends focus to the back button.
    var refocus by remember { mutableStateOf<QueueRefocus?>(null) }
    // Written by the grid's callback with an Int.
    var cols by remember { mutableIntStateOf(1) }
    // This effect handles only row -1. Pending moves to an actual row are handled by the per-row
    // effects further down.
    LaunchedEffect(refocus) {
        val pending = refocus ?: return@LaunchedEffect
        if (pending.row == -1) {
            // Waiting one frame lets the shortened list recompose before focus moves. runCatching
            // absorbs a focus request that fails.
            withFrameNanos {}
            refocus = null
            runCatching { ktv.backFocus.requestFocus() }
        }
    }
    SubPage(
        ktv,
        left = { m -> VideoColumn(ktv, status, m) },
        header = {
            TitleBlock(stringResource(R.string.ktv_queue_title, queue.upcoming.size))
            if (queue.isIdle && queue.upcoming.isNotEmpty()) {
                // Shown only while nothing is playing and songs are waiting; it starts playback
                // through togglePause.
                KtvButton(
                    stringResource(R.string.queue_start),
                    Icons.Filled.PlayArrow,
                    ktv.transport.togglePause,
                    Modifier.width(d.key * 3.4f).fillMaxHeight(),
                    tone = BlockTone.SELECTED,
                )
            }
            KtvButton(
                stringResource(R.string.ktv_history),
                KtvIcons.history,
                { ktv.open(HISTORY_KEY, KtvPage.History) },
                Modifier
                    .width(d.key * 3.4f).fillMaxHeight()
                    .then(ktv.focusKey(HISTORY_KEY)),
            )
        },
    ) { m ->
        val colMin = listColumnMin()
        // Passes null for the first-focus requester, so this grid takes no initial focus.
        PagedGrid<QueueRow>(
            rows,
            ktv.entry.pageIndex,
            { v -> ktv.entry.pageIndex = v },
            d.rowHeight, colMin,
            stringResource(R.string.queue_empty),
            m,
            { cols = it },
            null,
            ktv.entry.gridState,
        ) { index, row, rowM ->
            val topFocus = remember { FocusRequester() }
            // Each cell remembers its own requesters for the move-to-top and remove buttons, so a
            // pending refocus can target one button in one row.
            val removeFocus = remember { FocusRequester() }
            QueueRowItem(
                ktv, row, rowM,
                onMoveTop = { ktv.moveToNext(row.entry.key); refocus = moveTopRefocus(rows, row.entry.key, nowOffset) },
                onRemove = {
                    ktv.remove(row.entry.key)
                    // Focus stays on the same index; with no upcoming row left it goes to Back.
                    refocus = if (rows.size - nowOffset <= 1) QueueRefocus(-1, false)
                    else QueueRefocus(index.coerceAtMost(rows.size - 2), false)
                },
                // The first upcoming row is already next, so only the rows below it can move up.
                topEnabled = (row.number ?: 0) > 1,
                topFocus = topFocus,
                removeFocus = removeFocus,
                removeAltFocus = null,
            )
            // When this row is the pending refocus target, request focus after the next frame.
            val target = refocus
            // Keyed on the target and this cell's index, so only the matching row acts. It clears
            // the pending value before requesting focus, which means it fires only once.
            LaunchedEffect(target, index) {
                if (target == null || target.row != index) return@LaunchedEffect
                withFrameNanos { }
                refocus = null
                // onTop picks the move-to-top button, otherwise the remove button.
                runCatching { (if (target.onTop) topFocus else removeFocus).requestFocus() }
            }
        }
    }
}

/**
 * One queue row: the song with a Queued mark and its number, or a Singing mark for the current
 * song. Upcoming rows get move-to-top and remove actions.
 */
@Composable
private fun QueueRowItem(
    ktv: KtvContext,
    row: QueueRow,
    modifier: Modifier,
    onMoveTop: () -> Unit,
    onRemove: () -> Unit,
    topEnabled: Boolean,
    topFocus: FocusRequester,
    removeFocus: FocusRequester,
    removeAltFocus: FocusRequester?,
) {
    val song = ktv.display(row.entry)
    val mark = row.number?.let { QueueMark.Queued(it) } ?: QueueMark.Singing
    // The row being sung gets two empty action slots.
    val actions = if (row.number == null) {
        // Two null actions leave blank slots, so the current row keeps the same action columns as
        // the rows below it.
        listOf(null, null)
    } else {
        // Attaches topFocus so the refocus effect can land here. It is disabled when topEnabled is
        // false, which is the case for the first upcoming row.
        val top = SongAction(
            stringResource(R.string.ktv_move_top),
            KtvIcons.verticalAlignTop,
            onMoveTop,
            Modifier.focusRequester(topFocus),
            enabled = topEnabled,
            contentDescription = stringResource(R.string.ticket_next),
        )
        // removeAltFocus, when given, is chained as a second requester on the same button.
        val remove = SongAction(
            stringResource(R.string.queue_remove), Icons.Filled.Delete, onRemove,
            Modifier.focusRequester(removeFocus)
                .then(if (removeAltFocus != null) Modifier.focusRequester(removeAltFocus) else Modifier),
        )
        listOf(top, remove)
    }
    // No pick handler is passed for queue rows, and the current row's missing number becomes 0.
    StyledSongRow(song, mark, null, actions = actions, modifier = modifier, number = row.number ?: 0)
}

/**
 * Where focus goes after [key] moves to the top: the row that slides into its index, on its
 * move-to-top button, so several rows can be moved up in a row. The first upcoming row
 * ([nowOffset]) is the lowest index that can be targeted.
 */
private fun moveTopRefocus(rows: List<QueueRow>, key: Long, nowOffset: Int): QueueRefocus =
    QueueRefocus(rows.indexOfFirst { it.entry.key == key }.coerceAtLeast(nowOffset), onTop = true)

/**
 * One row of a queue list: the entry and an optional position number.
 */
private data class QueueRow(val number: Int?, val entry: QueueEntry)

/**
 * A pending refocus request: the queue row [row] to focus, and whether it
 * goes on top.
 */
private data class QueueRefocus(val row: Int, val onTop: Boolean)

/** History: recently played songs in a paged grid, with the video column beside it. */
@Composable
private fun HistoryPage(ktv: KtvContext, status: String?) {
  val dimens = LocalKtvDimens.current
  val history = ktv.history
  // While true, the clear button shows its confirm label in the selected tone.
  var confirming by remember { mutableStateOf(false) }
  // A pending confirmation expires after four seconds.
  LaunchedEffect(confirming) {
    // Any change to the flag cancels the running timer. Pressing again in time clears the history
    // and sets the flag false, so the pending timeout never fires.
    if (!confirming) return@LaunchedEffect
    delay(CLEAR_CONFIRM_MS)
    confirming = false
  }
  // Updated through the grid's callback with an Int, and used to work out which page holds the row
  // to refocus.
  var pageSize by remember { mutableIntStateOf(1) }
  // Null means nothing pending, -1 means the back button, and any other value is the row index to
  // focus.
  var refocus by remember { mutableStateOf<Int?>(null) }
  // -1 means nothing is left to focus in the list: wait a frame, then move focus to Back.
  LaunchedEffect(refocus) {
    // Row targets are handled by the per-row effects; this one only handles a move to the back
    // button.
    if (refocus != -1) return@LaunchedEffect
    withFrameNanos { }
    refocus = null
    // The back button is the only focus target left once the list is empty.
    runCatching { ktv.backFocus.requestFocus() }
  }
  SubPage(
    ktv,
    { VideoColumn(ktv, status, it) },
    {
      // The title shows the song count, and the clear button appears only while history has
      // songs.
      TitleBlock(stringResource(R.string.ktv_history_title, history.size))
      if (history.isNotEmpty()) {
        val str =
          if (confirming) {
            stringResource(R.string.ktv_history_clear_confirm)
          } else {
            stringResource(R.string.ktv_history_clear)
          }
        val icon: ImageVector = Icons.Filled.Delete
        // First press asks for confirmation, the second one clears the history
        val onClick =
          {
            if (confirming) {
              confirming = false
              // The list is now empty, so the refocus goes straight to the back button.
              ktv.clearHistory()
              refocus = -1
            } else {
              confirming = true
            }
          }
        val modifier: Modifier = Modifier.width(dimens.key * 4f).fillMaxHeight()
        val tone: BlockTone =
          if (confirming) {
            BlockTone.SELECTED
          } else {
            BlockTone.NORMAL
          }
        // The button is four keys wide; its label and tone follow the confirm state.
        KtvButton(str, icon, onClick, modifier, tone = tone)
      }
    },
    content = { modifier ->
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
      ) { rowIndex, song, itemModifier ->
        val requester = remember { FocusRequester() }
        // Keyed by song id, so backing out of a song chosen here can refocus its row.
        val focusKey = "history:" + song.id
        // `size` is read before removal. With 5 songs, removing index 4 targets min(4, 3) = 3, the
        // new last row; removing the only song targets Back instead.
        val onRemove =
          {
            val size = history.size
            ktv.removeHistory(song.id)
            if (size - 1 == 0) {
              refocus = -1
            } else {
              val nextIndex = rowIndex.coerceAtMost(size - 2)
              refocus = nextIndex
              // KtvPaging.pageOf maps the target index and the grid's page size to a page index,
              // so the grid turns to the target row before the row effect tries to focus it.
              ktv.entry.pageIndex =
                KtvPaging.pageOf(nextIndex, pageSize)
            }
          }
        // `requester` is handed down as the remove button's focus requester, so after a removal
        // focus lands on the remove button of the row that took its place.
        HistoryRowItem(
          ktv,
          song,
          itemModifier,
          onRemove,
          ktv.focusKey(focusKey),
          requester,
          rowIndex + 1,
        )
        val target = refocus
        // When this row is the pending refocus target, request focus after the next frame
        LaunchedEffect(target, rowIndex) {
          // Only the row whose index matches the target acts, one frame after the list recomposes.
          if (target == null || target != rowIndex) return@LaunchedEffect
          withFrameNanos { }
          refocus = null
          runCatching { requester.requestFocus() }
        }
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
  // Unlike the song grid, the mark here is looked up by song id, and picking and inserting go
  // through the Song-based calls on the context.
  val d = ktv.display(song)
  val mark = ktv.marks[song.id]
  val pick = { ktv.pickSong(song) }
  val moveNext = { ktv.insertSong(song) }
  // The pick focus key comes in as rowModifier, and the remove button holds deleteFocus so the
  // history page can refocus it.
  StyledSongRow(
    song = d,
    mark = mark,
    onClick = pick,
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
    pickModifier = rowModifier,
    number = index,
  )
}

/**
 * Maps each region to its label string, including OTHER, which the singers page leaves out of its
 * filter chips.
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
  // The OTHER type uses the region's "other" string, so both filter groups show the same text for
  // it.
  SingerType.OTHER -> R.string.region_other
}
