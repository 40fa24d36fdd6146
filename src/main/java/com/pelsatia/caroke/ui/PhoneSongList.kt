/*
 * Renders catalog songs as a lazy, adaptive-column grid of fixed-height styled rows, converting
 * each entry with display before drawing it. Queue marks come from a composition local and are
 * looked up by song number. Optional focus requesters attach to the first row and to the row whose
 * number equals focusSong. Tapping a row reports onPick, and its insert action reports onInsert.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.ui.ktv.KtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalQueueMarks
import com.pelsatia.caroke.ui.ktv.StyledSongRow
import com.pelsatia.caroke.ui.ktv.insertAction

/** Dimensions used by the phone song list. */
val PhoneListDimens = KtvDimens.SQUARE

/**
 * The phone song bank: a fixed-height, adaptive-column grid of styled rows
 * ([StyledSongRow]). Row height is fixed (not measured), so columns resize
 * cleanly. Rows carry only the + insert action; tapping the row itself calls
 * [onPick].
 */
@Composable
fun PhoneSongList(
    songs: List<CatalogSong>,
    display: (CatalogSong) -> Song,
    onPick: (CatalogSong) -> Unit,
    onInsert: (CatalogSong) -> Unit,
    modifier: Modifier = Modifier,
    state: LazyGridState = rememberLazyGridState(),
    firstFocus: FocusRequester? = null,
    focusSong: String? = null,
    songFocus: FocusRequester? = null,
) {
    // The marks are read once here, outside the grid, and each row looks up its own mark by song
    // number.
    val marks = LocalQueueMarks.current
    // Rows composed inside this block see PhoneListDimens as LocalKtvDimens, which matches the gap
    // and rowHeight this grid uses.
    CompositionLocalProvider(LocalKtvDimens provides PhoneListDimens) {
        LazyVerticalGrid(
            // Adaptive: as many ≥340dp columns as fit the available width.
            columns = GridCells.Adaptive(340.dp),
            modifier = modifier,
            state = state,
            verticalArrangement = Arrangement.spacedBy(PhoneListDimens.gap),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Song numbers must be unique within songs, because lazy grid keys must be unique.
            // Keying by number keeps each row's state tied to its song when the list changes.
            itemsIndexed(songs, key = { _, it -> it.number }) { index, song ->
                val rowModifier = Modifier
                    .let { if (index == 0 && firstFocus != null) it.focusRequester(firstFocus) else it }
                    .let { if (songFocus != null && song.number == focusSong) it.focusRequester(songFocus) else it }
                // The display number is 1-based, so index 0 shows 1. Focus requesters go in
                // pickModifier, kept separate from the sizing modifier.
                StyledSongRow(
                    song = display(song),
                    mark = marks[song.number],
                    onClick = { onPick(song) },
                    actions = listOf(insertAction({ onInsert(song) })),
                    modifier = Modifier.fillMaxWidth().height(PhoneListDimens.rowHeight),
                    pickModifier = rowModifier,
                    number = 1 + index,
                )
            }
        }
    }
}
