package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.ui.ktv.PlaylistTile

internal class PlaylistLengthItem(
    private val items: List<Pair<Int, Playlist>>,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Each entry pairs a length with its playlist; onOpen receives that length, not the index.
        val (length, playlist) = items[index]
        // The action is remembered per onOpen and length. Tiles are 1.35 times the phone row
        // height, e.g. 60 dp rows give 81 dp.
        PlaylistTile(
            playlist,
            playlist.name,
            remember(onOpen, length) { LengthOpenAction(onOpen, length) },
            Modifier
                .fillMaxWidth()
                .height(phoneListDimens.rowHeight * 1.35f),
            index,
        )
    }
}
