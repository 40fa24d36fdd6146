package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelsatia.caroke.catalog.Playlist

internal class PlaylistItemContent(private val ktv: KtvContext) : @Composable ((Int, Playlist, Modifier) -> Unit) {
    @Composable
    override fun invoke(index: Int, playlist: Playlist, itemModifier: Modifier) {
        // Kind plus number, so same-numbered playlists of different kinds get distinct keys.
        // open() and the focus modifier share it.
        val focusKey = "playlist:" + playlist.kind + ":" + playlist.number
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
}
