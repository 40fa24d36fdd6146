package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Playlist

internal class PlaylistLengthContentType(
    private val items: List<Pair<Int, Playlist>>,
) : (Int) -> Any? {
    /**
     * Always null, so all items share one content type; a bad index still throws.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
