package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Singer

/**
 * The key lambda receives both the index and the singer at that index.
 */
class SingerItemKey(
    private val key: (Int, Singer) -> Any,
    private val items: List<Singer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
