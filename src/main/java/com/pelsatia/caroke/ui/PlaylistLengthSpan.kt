package com.pelsatia.caroke.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.pelsatia.caroke.catalog.Playlist

internal class PlaylistLengthSpan(
    private val span: (LazyGridItemSpanScope, Int, Pair<Int, Playlist>) -> GridItemSpan,
    private val items: List<Pair<Int, Playlist>>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Adapts the three-argument span lambda to the grid's two-argument form by looking up the
     * entry at index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
