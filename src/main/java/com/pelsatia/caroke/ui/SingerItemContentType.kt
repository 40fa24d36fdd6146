package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Singer

class SingerItemContentType(
    private val items: List<Singer>,
) : (Int) -> Any? {
    /**
     * Indexing first makes a bad index throw; every singer then shares null.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
