package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Playlist

class PlaylistItemContentType(
    private val items: List<Playlist>,
) : (Int) -> Any? {
    /**
     * Indexing first makes a bad index throw; every playlist then shares null.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
