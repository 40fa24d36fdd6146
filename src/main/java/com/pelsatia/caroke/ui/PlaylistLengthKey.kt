package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Playlist

internal class PlaylistLengthKey(
    private val key: (Int, Pair<Int, Playlist>) -> Any,
    private val items: List<Pair<Int, Playlist>>,
) : (Int) -> Any {
    /**
     * index must be valid for items; key receives both index and entry.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
