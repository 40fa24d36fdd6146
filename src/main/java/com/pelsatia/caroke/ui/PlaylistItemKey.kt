package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Playlist

/**
 * The key lambda receives both the index and the playlist at that index.
 */
class PlaylistItemKey(
    private val key: (Int, Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
