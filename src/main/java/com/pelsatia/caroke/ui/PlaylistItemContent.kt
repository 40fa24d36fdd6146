package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.ui.ktv.PlaylistTile

class PlaylistItemContent(
    private val items: List<Playlist>,
    private val label: (String) -> String,
    private val onOpen: (Playlist) -> Unit,
    private val focus: (Any) -> Modifier,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val playlist = items[index]
        // The label lambda maps the playlist's name to the displayed text.
        val text = label(playlist.name)
        // Keyed on callback and playlist, so a reused slot gets a fresh action.
        val onClick = remember(onOpen, playlist) {
            PlaylistOpenAction(onOpen, playlist)
        }
        PlaylistTile(
            playlist,
            text,
            onClick,
            focus(playlist.playlistKey()).fillMaxWidth()
                .height(phoneListDimens.rowHeight * 1.35f),
            index,
        )
    }
}
