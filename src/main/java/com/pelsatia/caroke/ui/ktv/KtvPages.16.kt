package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.Singer
import com.pelsatia.caroke.catalog.TitleLengthGroup

// Small readers and writers of Compose state used by the KTV page screens.

private fun readTitleLengthGroups(state: State<List<TitleLengthGroup>>) = state.value

/**
 * Reading value during composition or inside a snapshot observer subscribes the caller, so it
 * recomposes when this state changes. Null passes through unchanged.
 */
private fun readSongsPageIndex(state: State<Int?>): Int? = state.value

private fun readSongsPageNames(state: State<List<String>>): List<String> = state.value

private fun readSingers(state: State<List<Singer>>) = state.value

private fun readPlaylists(state: State<List<Playlist>>) = state.value

private fun readLanguagesIndex(state: State<Int?>): Int? = state.value

private fun readLanguages(state: State<List<String>>): List<String> = state.value

private fun readSongListIndex(state: State<Int?>): Int? = state.value

private fun readSongListSongs(state: State<List<CatalogSong>>): List<CatalogSong> = state.value

/**
 * Writing through intValue stores a primitive int, so no boxed Integer is created on each page
 * change.
 */
private fun setQueuePageIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setQueueRefocus(state: MutableState<QueueRefocus>, f: QueueRefocus) {
    state.value = f
}

private fun setHistoryPageIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Null is a valid value here and is stored as is.
 */
internal fun setHistoryIndex(state: MutableState<Int?>, v: Int?) {
    state.value = v
}
