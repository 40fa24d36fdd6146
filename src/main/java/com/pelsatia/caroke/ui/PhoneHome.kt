/*
 * Builds the phone layout's home screen and its bottom navigation bar in Compose. PhoneHome
 * collects the catalog's song count, revision and unseen-added count as state, and reloads the
 * browse features whenever the count or revision changes. It turns those values and the favorite
 * and history counts into a list of PhoneCard entries, some of which appear only when a feature is
 * on. It then provides PhoneListDimens through LocalKtvDimens and stacks MiniVideo, QueueSummary
 * and a two-column card grid. QueueSummary and PhoneNavBar take their colours from the
 * LocalKtvSkin palette, and the tag constants let tests locate each part.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.BrowseFeatures
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.TransferStats
import com.pelsatia.caroke.queue.SongQueue
import com.pelsatia.caroke.ui.ktv.CardKind
import com.pelsatia.caroke.ui.ktv.KtvCategoryCard
import com.pelsatia.caroke.ui.ktv.KtvIcons
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.MiniVideo

/**
 * The phone home screen: a mini video player up top, a one-line queue summary
 * card, and a 2-column grid of [KtvCategoryCard] entry points. All callbacks
 * are injected by the caller.
 */
@Composable
fun PhoneHome(
  catalog: CatalogRepository,
  player: Player?,
  queue: SongQueue,
  display: (Song) -> Song,
  status: String?,
  favoriteCount: Int = 0,
  historyCount: Int = 0,
  onOpenPlayer: () -> Unit,
  onStart: () -> Unit,
  onOpenSongs: () -> Unit,
  onOpenQueue: () -> Unit,
  onOpenSection: (BrowseSection) -> Unit,
  modifier: Modifier = Modifier,
  transferStats: (() -> TransferStats)? = null,
) {
  // Each collectAsState recomposes PhoneHome when its flow emits, so the card subtitles follow
  // catalog changes.
  val songCount by catalog.songCount.collectAsState()
  val catalogRevision by catalog.catalogRevision.collectAsState()
  val addedUnseen by catalog.addedUnseen.collectAsState()
  // The producer starts from BrowseFeatures.NONE, so the optional cards stay hidden until
  // browseFeatures() returns. The songCount and catalogRevision keys restart the producer whenever
  // either value changes.
  val features by produceState(BrowseFeatures.NONE, songCount, catalogRevision) {
    value = catalog.browseFeatures()
  }
  // A null count is treated as zero, so the Songs card gets no subtitle until the count is known.
  val songsCount = songCount ?: 0
  // Integer division picks the short form. 23,456 songs gives 23,456 / 10,000 = 2 for
  // ktv_card_songs_sub_wan, 9,999 uses ktv_card_songs_sub with the full count, and 0 gives a null
  // subtitle.
  val songsSub = when {
    songsCount >= 10_000 -> stringResource(R.string.ktv_card_songs_sub_wan, songsCount / 10_000)
    songsCount > 0 -> stringResource(R.string.ktv_card_songs_sub, songsCount)
    else -> null
  }

  val singersSub = stringResource(R.string.ktv_card_singers_sub)
  val chartsSub = stringResource(R.string.ktv_card_charts_sub)
  val themesSub = stringResource(R.string.ktv_card_themes_sub)
  val langsSub = stringResource(R.string.ktv_card_languages_sub)
  // The New card shows the unseen-added count only while it is positive, and the generic subtitle
  // otherwise.
  val newSub = if (addedUnseen > 0) stringResource(R.string.ktv_card_new_added, addedUnseen)
  else stringResource(R.string.ktv_card_new_sub)
  // Favorites and History share the phone_home_mine_count format and fall back to their own
  // subtitle when the count is zero.
  val favSub = if (favoriteCount > 0) {
    stringResource(R.string.phone_home_mine_count, favoriteCount)
  } else {
    stringResource(R.string.favorites_card_sub)
  }
  val historySub = if (historyCount > 0) {
    stringResource(R.string.phone_home_mine_count, historyCount)
  } else {
    stringResource(R.string.history_card_sub)
  }
  // listOfNotNull drops each card whose feature flag is false. Songs, Languages, Favorites and
  // History are always present, so the list holds 4 to 8 cards. The playlists flag controls Charts
  // and Themes together, and list order sets each card's grid position.
  val cards = listOfNotNull(
    PhoneCard(BrowseSection.TITLES, R.string.ktv_card_songs, songsSub, KtvIcons.musicNote, CardKind.SONGS),
    if (features.singers) PhoneCard(BrowseSection.SINGERS, R.string.browse_singers, singersSub, Icons.Filled.Person, CardKind.SINGERS) else null,
    if (features.playlists) PhoneCard(BrowseSection.CHARTS, R.string.browse_charts, chartsSub, KtvIcons.trendingUp, CardKind.CHARTS) else null,
    if (features.playlists) PhoneCard(BrowseSection.THEMES, R.string.browse_themes, themesSub, Icons.Filled.Favorite, CardKind.THEMES) else null,
    PhoneCard(BrowseSection.LANGUAGES, R.string.browse_languages, langsSub, KtvIcons.translate, CardKind.LANGUAGES),
    if (features.newSongs) PhoneCard(BrowseSection.NEW, R.string.browse_new, newSub, Icons.Filled.Star, CardKind.NEW_SONGS) else null,
    PhoneCard(BrowseSection.FAVORITES, R.string.favorites, favSub, Icons.Filled.Favorite, CardKind.FAVORITES),
    PhoneCard(BrowseSection.HISTORY, R.string.ktv_history, historySub, KtvIcons.history, CardKind.HISTORY),
  )

  // Every composable below reads `PhoneListDimens` from `LocalKtvDimens`, including the mini
  // player, the summary and the category cards.
  CompositionLocalProvider(LocalKtvDimens provides PhoneListDimens) {
    // The caller's modifier comes first, so fillMaxSize, the padding and the test tag are applied
    // on top of whatever it sets.
    Column(
      modifier
        .fillMaxSize()
        .padding(horizontal = 16.dp, vertical = 12.dp)
        .testTag(PHONE_HOME_TAG),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Player is 16:9 at full width; the card grid fills whatever height is left
      // below, each row taking an equal share and each card stretched to its row.
      MiniVideo(
        player = player,
        opened = !queue.isIdle,
        canStart = queue.upcoming.isNotEmpty(),
        status = status,
        onOpen = onOpenPlayer,
        onStart = onStart,
        onIdle = onOpenSongs,
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        songId = queue.current?.song?.id,
        transferStats = transferStats,
      )
      // The summary gets the same display mapping, so its titles match what the rest of the screen
      // shows.
      QueueSummary(queue, display, onOpenQueue, Modifier.fillMaxWidth())

      // weight(1f) gives the grid all the height left after the 16:9 player, the summary and the
      // 12dp gaps.
      Column(
        Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // chunked(2) yields rows of two cards, and with an odd count the last row holds a single
        // card.
        cards.chunked(2).forEach { rowCards ->
          Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
          ) {
            rowCards.forEach { c ->
              // Equal weights give both cards of a row the same width;
              // fillMaxHeight stretches each card to the row's height.
              KtvCategoryCard(
                label = stringResource(c.label),
                subtitle = c.subtitle,
                icon = c.icon,
                kind = c.kind,
                onClick = { onOpenSection(c.section) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
              )
            }
            // The spacer takes the empty second slot, so a lone card keeps half the width instead
            // of stretching across the row.
            if (rowCards.size == 1) Spacer(Modifier.weight(1f))
          }
        }
        // Pad the grid to four rows so rows keep the same height however many cards are shown.
        repeat(4 - (cards.size + 1) / 2) {
          // Rows needed are (cards + 1) / 2. With 7 cards that is 4 rows and no spacers, with 5
          // cards 3 rows and 1 spacer, and with 4 cards 2 rows and 2 spacers. Eight cards at most
          // means the repeat count never goes below zero.
          Spacer(Modifier.weight(1f))
        }
      }
    }
  }
}

/**
 * The whole surface opens the queue when tapped. It shows a badge with the upcoming count, then
 * either an empty-queue message or the current song and an up-next line.
 */
@Composable
private fun QueueSummary(
  queue: SongQueue,
  display: (Song) -> Song,
  onOpenQueue: () -> Unit,
  modifier: Modifier,
) {
  val p = LocalKtvSkin.current.palette
  val list = p.list
  val current = queue.current
  // display is applied before title and singer are read, so the text shown is the mapped song, not
  // the raw queue entry.
  val song = current?.let { display(it.song) }
  // Every upcoming title is mapped even though the single output line is ellipsized.
  val upcoming = queue.upcoming.map { display(it.song).title }
  val shape = RoundedCornerShape(16.dp)
  Surface(
    onClick = onOpenQueue,
    modifier = modifier.testTag(PHONE_QUEUE_SUMMARY_TAG),
    shape = shape,
    color = p.block,
    border = BorderStroke(1.dp, p.blockEdge),
  ) {
    Row(
      Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Gradient badge with the number of upcoming songs.
      Column(
        Modifier
          .widthIn(min = 52.dp)
          .drawBehind {
            // drawBehind comes before padding in the chain, so the gradient covers the badge's
            // full padded area with 12dp corners.
            drawRoundRect(
              brush = Brush.linearGradient(list.gradient),
              cornerRadius = CornerRadius(12.dp.toPx()),
            )
          }
          .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
      ) {
        Text(
          stringResource(R.string.nav_queue),
          color = list.onAccent,
          style = SummaryLine.copy(fontSize = 12.sp),
        )
        // The number counts upcoming songs only, so the song now playing is not included.
        Text(
          "${queue.upcoming.size}",
          color = list.onAccent,
          style = SummaryTitle.copy(fontSize = 20.sp, lineHeight = 22.sp),
        )
      }
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The empty-state text appears only when nothing is playing and nothing is queued. Either
        // one alone takes the other branch.
        if (song == null && upcoming.isEmpty()) {
          Text(
            stringResource(R.string.queue_empty),
            color = p.cardText,
            style = SummaryTitle,
            maxLines = 1,
          )
          Text(
            stringResource(R.string.ktv_idle_hint),
            color = p.cardSubtext,
            style = SummaryLine,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        } else {
          // The now-playing row is drawn only when a current song exists, but the up-next line
          // below is always drawn in this branch.
          if (song != null) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Box(
                Modifier
                  .size(8.dp)
                  .background(list.singing, CircleShape),
              )
              // weight(1f, fill = false) lets a long title shrink and ellipsize to leave room for
              // the singer, without widening past its own text.
              Text(
                song.title,
                color = p.cardText,
                style = SummaryTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
              )
              Text(
                song.singer,
                color = p.cardSubtext,
                style = SummaryLine,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )
            }
          }
          // Titles are joined with "・". Titles A and B become "A・B" inside queue_up_next, and an
          // empty list shows phone_home_no_next instead.
          Text(
            if (upcoming.isEmpty()) stringResource(R.string.phone_home_no_next)
            else stringResource(R.string.queue_up_next, upcoming.joinToString("・")),
            color = p.cardSubtext,
            style = SummaryLine,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      // The chevron only points the way; the surface carries the click, so the icon has no content
      // description.
      Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = p.icon,
      )
    }
  }
}

/**
 * Lays out the caller's items as equal-width tabs. Each item supplies its icon, label, selected
 * state, badge count and click handler.
 */
@Composable
fun PhoneNavBar(
  items: List<PhoneNavItem>,
  modifier: Modifier = Modifier,
) {
  val p = LocalKtvSkin.current.palette
  val list = p.list
  // The background and the drawn top line come before windowInsetsPadding, so both cover the
  // system navigation-bar area too. Only the content is pushed up by the insets.
  Box(
    modifier
      .fillMaxWidth()
      .background(p.base)
      .drawBehind {
        // Top edge only — lifts the bar off the content without boxing it.
        drawLine(
          color = p.blockEdge,
          start = Offset(0f, 0f),
          end = Offset(size.width, 0f),
          strokeWidth = 1.dp.toPx(),
        )
      }
      .windowInsetsPadding(WindowInsets.navigationBars)
      .testTag(PHONE_NAV_TAG),
  ) {
    // The row has a fixed 68dp height above the insets padding, and each Surface fills it to give
    // a full-height tap target.
    Row(
      Modifier
        .fillMaxWidth()
        .height(68.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      items.forEach { item ->
        Surface(
          onClick = item.onClick,
          modifier = Modifier.weight(1f).fillMaxHeight(),
          color = Color.Transparent,
        ) {
          Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
          ) {
            // The badge is anchored to the top-end corner of the icon pill.
            Box {
              // The pill is 56 by 30dp, and a corner radius of half its height (15dp) makes its
              // ends fully round. The gradient is drawn only for the selected item.
              Box(
                Modifier
                  .size(56.dp, 30.dp)
                  .drawBehind {
                    if (item.selected) {
                      drawRoundRect(
                        brush = Brush.horizontalGradient(list.gradient),
                        cornerRadius = CornerRadius(
                          size.height / 2,
                        ),
                      )
                    }
                  },
                contentAlignment = Alignment.Center,
              ) {
                Icon(
                  item.icon,
                  contentDescription = null,
                  modifier = Modifier.size(22.dp),
                  // Selected glyph = on-accent; default glyph = muted.
                  tint = if (item.selected) list.onAccent else p.cardSubtext,
                )
              }

              // The badge appears only for counts above zero, aligned to the top-end of the Box
              // that wraps the pill.
              if (item.badge > 0) {
                Text(
                  item.badge.toString(),
                  modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 0.dp)
                    .background(list.singing, RoundedCornerShape(50))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                  color = list.singingDeep,
                  style = SummaryLine.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp),
                )
              }
            }

            // The label is limited to one line, and the selected item gets the bold weight.
            Text(
              item.label,
              modifier = Modifier.padding(top = 4.dp),
              // Selected label uses the strong text colour, others the muted one.
              color = if (item.selected) p.cardText else p.cardSubtext,
              maxLines = 1,
              style = SummaryLine.copy(
                fontSize = 12.sp,
                fontWeight = if (item.selected) FontWeight.Bold else FontWeight.Medium,
              ),
            )
          }
        }
      }
    }
  }
}

/**
 * These tags are attached with testTag to the home column, the nav bar and the queue summary.
 */
const val PHONE_HOME_TAG = "phone-home"
const val PHONE_NAV_TAG = "phone-nav"
const val PHONE_QUEUE_SUMMARY_TAG = "phone-queue-summary"

/**
 * These two styles are the base text styles for the summary and nav bar; call sites use copy to
 * change size, weight or line height.
 */
private val SummaryTitle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
private val SummaryLine = TextStyle(fontSize = 14.sp, lineHeight = 18.sp)
