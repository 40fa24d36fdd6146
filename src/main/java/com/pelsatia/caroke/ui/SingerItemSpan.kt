package com.pelsatia.caroke.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.pelsatia.caroke.catalog.Singer

/**
 * Adapts a span lambda taking index and singer to the grid's index-only span callback.
 */
class SingerItemSpan(
    private val span: LazyGridItemSpanScope.(Int, Singer) -> GridItemSpan,
    private val items: List<Singer>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
