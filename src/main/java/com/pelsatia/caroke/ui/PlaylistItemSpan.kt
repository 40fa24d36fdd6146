package com.pelsatia.caroke.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.pelsatia.caroke.catalog.Playlist

/**
 * Adapts a span lambda taking index and playlist to the grid's index-only span callback.
 */
class PlaylistItemSpan(
    private val span: LazyGridItemSpanScope.(Int, Playlist) -> GridItemSpan,
    private val items: List<Playlist>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
