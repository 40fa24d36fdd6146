package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.PlaylistKind
import com.pelsatia.caroke.catalog.TitleLengthGroup

/**
 * 歌曲格（翻頁 + 選歌卡）。[requester] 讓上層把程式焦點交給它。
 * [onCellFocused] 直接交給 PagedGrid，預設不用。
 */
@Composable
private fun SongPages(
    ktv: KtvContext,
    list: List<CatalogSong>,
    modifier: Modifier,
    requester: FocusRequester = ktv.initialFocus,
    onCellFocused: ((Int) -> Unit)? = null,
) {
    val dimens = LocalKtvDimens.current
    PagedGrid(
        items = list,
        pageIndex = ktv.entry.pageIndex,
        onPageIndexChange = { ktv.entry.pageIndex = it },
        cellHeight = dimens.rowHeight,
        cellMinWidth = dimens.songColumnMin,
        emptyText = stringResource(R.string.no_results),
        modifier = modifier,
        initialFocusRequester = requester,
        gridState = ktv.entry.gridState,
        onCellFocused = onCellFocused,
    ) { index, song, cellModifier ->
        SongRow(
            display = ktv.display(song),
            mark = ktv.marks[song.number],
            onSelect = { ktv.pick(song) },
            onInsert = { ktv.insert(song) },
            modifier = cellModifier,
            focusKey = ktv.focusKey("song:${song.number}"),
            index + 1,
        )
    }
}

/** 歌名字數標籤：0 為其他，10 以上合併為長歌名；[tile] 選格子用的字串。 */
@Composable
fun titleLengthLabel(length: Int, tile: Boolean = false): String = when {
    // Length 0 stands for "other"; tile picks the shorter string for grid cells.
    length == 0 -> stringResource(
        if (tile) R.string.ktv_title_other_tile else R.string.ktv_title_other,
    )
    // Every length of 10 or more gets the same label, formatted with 10 rather than the real
    // length.
    length >= 10 -> stringResource(R.string.ktv_title_long, 10)
    else -> stringResource(R.string.ktv_title_chars, length)
}

/**
 * 「按歌名字數找歌」：每個字數一格，末格為全部歌曲。
 * 字數分組還沒載入時不給格子。
 */
@Composable
private fun TitleLengthsPage(ktv: KtvContext, status: String) {
    val dimens = LocalKtvDimens.current
    val songCount by ktv.catalog.songCount.collectAsState()
    // Keyed on songCount, so the length groups are queried again whenever the catalog size
    // changes; the value stays null until the first query returns.
    val groups by produceState<List<TitleLengthGroup>?>(null, songCount) {
        value = ktv.catalog.titleLengths()
    }
    val allLabel = stringResource(R.string.ktv_title_all)
    // Stays null while groups is null, so the grid gets no cells rather than a lone "all" tile;
    // once loaded, the all-songs tile is always appended last.
    val tiles = groups?.map { group ->
        group to Playlist(
            id = "length:${group.length}", kind = PlaylistKind.THEME,
            title = titleLengthLabel(group.length, tile = true), songCount = group.count,
        )
    }?.plus(null to Playlist(
        id = "length:all", kind = PlaylistKind.THEME,
        title = allLabel, songCount = songCount ?: 0,
    ))
    SubPage(ktv, { modifier -> VideoColumn(ktv, status, modifier) }, {
        TitleBlock(this,
            stringResource(R.string.ktv_card_songs),
            songCount?.let { count -> stringResource(R.string.song_count, count) })
    }) { modifier ->
        PagedGrid(
            items = tiles, pageIndex = ktv.entry.pageIndex, onPageIndexChange = { ktv.entry.pageIndex = it },
            cellHeight = dimens.rowHeight * 1.4f, cellMinWidth = dimens.tileColumnMin * 0.8f,
            emptyText = stringResource(R.string.no_results),
            modifier = modifier,
            initialFocusRequester = ktv.initialFocus, gridState = ktv.entry.gridState,
        ) { _, item, cellModifier ->
            val playlist = item.second
            // Only the playlist half of the pair is read; the "all" tile's group is null.
            TitleLengthRow(
                label = playlist.title, count = playlist.songCount,
                onClick = { ktv.openCategory(playlist) }, modifier = cellModifier,
            )
        }
    }
}
