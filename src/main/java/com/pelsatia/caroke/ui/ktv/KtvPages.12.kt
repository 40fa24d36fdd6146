package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.PlaylistKind

@Composable
private fun PlaylistsPage(ktv: KtvContext, status: String, kind: PlaylistKind) {
    val d = LocalKtvDimens.current
    // null means still loading, which hides the item count in the header; keying on kind reloads
    // the list when switching between charts and themes.
    val playlists by produceState<List<Playlist>?>(null, kind) { value = ktv.catalog.playlists(kind) }
    // Each playlist tile stacks two text lines, so rows are 1.4 times the base height; a base of
    // 60 gives 84.
    SubPage(
        ktv,
        videoSlot = { m -> VideoColumn(ktv, status, m) },
        header = {
            TitleBlock(
                stringResource(if (kind == PlaylistKind.CHART) R.string.browse_charts else R.string.browse_themes),
                playlists?.let { stringResource(R.string.ktv_item_count, it.size) },
            )
        },
        content = { m ->
            PagedGrid(
                list = playlists, page = ktv.entry.pageIndex, onPageChange = { ktv.entry.pageIndex = it },
                rowHeight = d.rowHeight * 1.4f, columnMin = d.tileColumnMin,
                emptyLabel = stringResource(R.string.no_results),
                modifier = m, initialFocusIndex = ktv.initialFocus,
                state = ktv.entry.gridState,
            ) { playlist ->
                val dimens = LocalKtvDimens.current
                SelectionItem(onClick = { ktv.goPlaylistTracks(playlist) }) {
                    Column(Modifier.padding(horizontal = dimens.tilePadH, vertical = dimens.tilePadV)) {
                        Text(playlist.name, style = MaterialTheme.typography.titleLarge,
                            color = Palette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Playlists with no curators show this fixed label instead of the voters
                        // line, so the second line is never blank.
                        Text(if (playlist.curators.isEmpty()) "中視"
                             else stringResource(R.string.ktv_voters, pretty(playlist.curators)),
                            style = MaterialTheme.typography.bodyMedium,
                            color = Palette.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
    )
}

@Composable
private fun LanguagesPage(ktv: KtvContext, status: String) {
    val d = LocalKtvDimens.current
    val songCount by ktv.catalog.songCount.collectAsState()
    // Keyed on songCount, so the language list is fetched again whenever the catalog's song count
    // changes, not only on first display.
    val languages by produceState<List<String>?>(null, songCount) { value = ktv.catalog.languages() }
    // Language tiles hold a single line, so they use the base row height and a column minimum of
    // 0.8 of the tile minimum, which fits more columns per row.
    SubPage(
        ktv,
        videoSlot = { m -> VideoColumn(ktv, status, m) },
        header = {
            TitleBlock(
                stringResource(R.string.browse_languages),
                languages?.let { stringResource(R.string.ktv_item_count, it.size) },
            )
        },
        content = { m ->
            PagedGrid(
                list = languages, page = ktv.entry.pageIndex, onPageChange = { ktv.entry.pageIndex = it },
                rowHeight = d.rowHeight, columnMin = d.tileColumnMin * 0.8f,
                emptyLabel = stringResource(R.string.no_results),
                modifier = m, initialFocusIndex = ktv.initialFocus,
                state = ktv.entry.gridState,
            ) { language ->
                val dimens = LocalKtvDimens.current
                SelectionItem(onClick = { ktv.goLanguageBucket(language) }) {
                    Box(Modifier.fillMaxWidth().padding(dimens.tilePadV), Alignment.CenterStart) {
                        Text(languageLabel(language), style = MaterialTheme.typography.titleMedium,
                            color = Palette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
    )
}
