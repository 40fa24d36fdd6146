/*
 * Gathers the queue state, catalog, script converter, navigation callbacks and queue actions that
 * the KTV pages read and call, so each page takes a single context instead of many parameters. Its
 * helpers put songs and labels into the context's script before they are shown.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.CatalogSong
import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.catalog.display
import com.pelsatia.caroke.catalog.toSong
import com.pelsatia.caroke.queue.QueueEntry
import com.pelsatia.caroke.queue.QueueUiState
import com.pelsatia.caroke.ui.SongSearch
import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter

/**
 * State and callbacks shared by the KTV pages.
 */
internal class KtvContext(
    val catalog: CatalogRepository,
    val zh: ZhConverter,
    val script: Script,
    val state: QueueUiState,
    val history: List<Song>,
    val marks: Map<String, QueueMark>,
    val playback: KtvPlaybackUi,
    val paused: Boolean,
    val transport: KtvTransport,
    // navigation
    val entry: KtvEntry,
    val depth: Int,
    val search: SongSearch,
    val lengthSearch: SongSearch,
    val singerFilter: KtvSingerFilter,
    val focusKey: (String) -> Modifier,
    val initialFocus: FocusRequester,
    val backFocus: FocusRequester,
    val open: (String, KtvPage) -> Unit,
    val openFromBar: (String, KtvPage) -> Unit,
    val back: () -> Unit,
    val openFullscreen: () -> Unit,
    // queue actions
    val pick: (CatalogSong) -> Unit,
    val insert: (CatalogSong) -> Unit,
    val pickSong: (Song) -> Unit,
    val insertSong: (Song) -> Unit,
    val moveToNext: (Long) -> Unit,
    val remove: (Long) -> Unit,
    val removeHistory: (String) -> Unit,
    val clearHistory: () -> Unit,
    val settings: @Composable (Modifier) -> Unit,
    /** Builds the singer line shown for a queued song from the singer and who requested it. */
    val requestedBy: (current: String, by: String) -> String = { current, _ -> current },
) {
    // Every display overload ends in zh.display with this same script, so a song looks the same
    // whether a page holds a Song, a queue entry or a catalog song.
    fun display(song: Song) = zh.display(song, script)
    fun display(entry: QueueEntry): Song {
        val song = display(entry.song)
        // An entry with no requester returns the converted song as it is and skips requestedBy.
        val by = entry.by ?: return song
        // Only the singer changes. requestedBy gets the already converted singer and the
        // unconverted requester name, and the default lambda returns the singer unchanged.
        return song.copy(singer = requestedBy(song.singer, by))
    }
    // The catalog song becomes a Song first, then goes through the same conversion.
    fun display(song: CatalogSong) = zh.display(song.toSong(), script)
    // Converts free text, such as labels, into the same script as the songs.
    fun label(text: String) = zh.convert(text, script)
}
