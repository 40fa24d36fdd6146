package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * An entry for a KTV page, holding its page index, grid scroll state and the item to focus.
 */
class KtvEntry(val page: KtvPage, pageIndex: Int = 0) {
    /**
     * Compose state, so readers recompose when the page index changes.
     */
    var pageIndex by mutableIntStateOf(pageIndex)
    /**
     * Each entry owns its grid state, so scroll positions stay separate per entry.
     */
    val gridState: LazyGridState = LazyGridState()

    /** Key of the item to focus in this entry; null when none is set. */
    var focusKey: String? by mutableStateOf(null)
}
