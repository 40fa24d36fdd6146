package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp

/**
 * One scrollable-grid item: full-width, fixed [rowHeight]. The first item also carries
 * [firstFocus] when one is given, and the row at [landingIndex] carries [landing].
 * The focus callback records the focused row in [focusedIndex] (or -1 once that row loses
 * focus); `remember(index)` keys it to the item so it isn't re-created every recomposition.
 */
@Composable
internal fun LazyGridItemScope.ScrollGridItem(
    index: Int,
    list: List<*>,
    firstFocus: FocusRequester?,
    landing: FocusRequester,
    rowHeight: Dp,
    landingIndex: MutableIntState,
    focusedIndex: MutableIntState,
    item: @Composable (index: Int, item: Any?, modifier: Modifier) -> Unit,
) {
    // Only row 0 takes firstFocus, and only when it is non-null.
    val focus = if (index == 0 && firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier
    // Reading landingIndex here recomposes the row when it changes, moving landing.
    val landed = if (index == landingIndex.intValue) Modifier.focusRequester(landing) else Modifier
    // Clears only if focusedIndex still names this row, so a newer row's index is kept.
    val onFocus = remember(index) { { state: FocusState -> if (!state.hasFocus) { if (focusedIndex.intValue == index) focusedIndex.intValue = -1 } else focusedIndex.intValue = index } }
    // index must be within list, or the lookup throws.
    item(index, list[index], Modifier.fillMaxWidth().height(rowHeight).then(focus).then(landed).onFocusChanged(onFocus))
}
