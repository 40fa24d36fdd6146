package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.BrowseFeatures
import com.pelsatia.caroke.catalog.PlaylistKind

// =================== Home =============================================================

@Composable
private fun HomePage(context: KtvContext, status: String) {
    val dimens = LocalKtvDimens.current
    val songCount by context.catalog.songCount.collectAsState()
    val catalogRevision by context.catalog.catalogRevision.collectAsState()
    val addedUnseen by context.catalog.addedUnseen.collectAsState()
    // Which categories the catalogue can browse. Recomputed whenever the song count or the
    // catalogue revision changes.
    val features by produceState(
        initialValue = BrowseFeatures.NONE,
        songCount,
        catalogRevision,
    ) { value = context.catalog.browseFeatures() }
    // A null song count is treated as no songs, so the songs card has no subtitle.
    val count = songCount ?: 0
    // Songs card subtitle: counts of 10,000 and up are shown in units of 10,000.
    val songsSub = when {
        // Integer division truncates, so 25,300 songs shows as 2 units rather than rounding up.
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
    // The grid is a lambda taking a modifier so each layout below can place the same cards with
    // its own width and height rules.
    val grid: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(dimens.gap), horizontalAlignment = Alignment.Start) {
            // Each row has weight 1f, so rows split the height equally. Six cards in three columns
            // make two rows, and in two columns make three. Dropping categories means fewer,
            // taller rows.
            categories.chunked(columns).forEachIndexed { rowIndex, row ->
                Row(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dimens.gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The songs and languages cards are never filtered out, so the grid is never
                    // empty and the songs card always sits at row 0, column 0.
                    row.forEachIndexed { colIndex, card ->
                        // The first card takes the initial focus.
                        val isInitial = rowIndex == 0 && colIndex == 0
                        // Only that first card carries the initial focus requester. The others get
                        // just their focus key, so a card is never bound to the requester twice.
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
                    // A short last row would otherwise stretch its cards across the full width.
                    // With five cards in three columns, the second row gets one spacer, so its two
                    // cards stay a third wide like the row above.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }  // keep filled rows' cell widths
                }
            }
        }
    }
    when {
        // Stacked: a video band with the queue beside it, over the category grid.
        dimens.stacked -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(dimens.gap), horizontalAlignment = Alignment.Start) {
            HalfVideoBand(
                Modifier.fillMaxWidth(),
                video = { m -> MiniVideoFor(context, status, m) },
                side = { m -> QueuePreview(context, m.then(context.focusKey("queue-preview"))) },
            )
            // The grid takes whatever height the video band leaves.
            grid(Modifier.weight(1f).fillMaxWidth())
        }
        // Two columns: the player (16:9) over the queue on the left, the category grid on the right.
        dimens.homeTwoColumns -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(dimens.gap), verticalAlignment = Alignment.Top) {
            Column(Modifier.width(dimens.leftColumn).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(dimens.gap), horizontalAlignment = Alignment.Start) {
                // Height follows from the column width: a 320dp column gives a 180dp player. The
                // queue below takes what is left through its weight.
                MiniVideoFor(context, status, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                QueuePreview(context, Modifier.fillMaxWidth().weight(1f).then(context.focusKey("queue-preview")))
            }
            grid(Modifier.weight(1f).fillMaxHeight())  // fills the right column as a full-height grid
        }
        // Wide video: the video strip, the queue column, then the category grid.
        dimens.wideVideo -> BoxWithConstraints(Modifier.fillMaxSize()) {
            // The video width depends on the size this box actually receives, which is why it is
            // measured inside BoxWithConstraints.
            val videoWidth = wideVideoWidth(maxWidth, maxHeight)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(dimens.gap), verticalAlignment = Alignment.Top) {
                MiniVideoFor(context, status, Modifier.width(videoWidth).fillMaxHeight())
                QueuePreview(context, Modifier.width(dimens.queueColumn).fillMaxHeight().then(context.focusKey("queue-preview")))
                // The grid takes the width left after the fixed video and queue columns.
                grid(Modifier.weight(1f).fillMaxHeight())
            }
        }
        // Normal-height: control column + category grid + queue column.
        else -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(dimens.gap), verticalAlignment = Alignment.Top) {
            VideoColumn(context, status, Modifier.width(dimens.leftColumn).fillMaxHeight())
            grid(Modifier.weight(1f).fillMaxHeight())  // 3 columns normally
            QueuePreview(context, Modifier.width(dimens.queueColumn).fillMaxHeight().then(context.focusKey("queue-preview")))
        }
    }
}
