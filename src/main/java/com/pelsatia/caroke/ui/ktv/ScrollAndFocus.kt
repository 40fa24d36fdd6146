/*
 * Carries out the page scroll and focus move launched by ScreenKeyHandler. landingIndex holds the
 * target only for the span of the focus request.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// 翻頁後移焦：先捲一頁（有 fit 時按整數列，否則按 viewport 高度），目標不在可見範圍則 scrollToItem 兜底。
// 流程：捲到下一頁 → 目標不可見則 scrollToItem → landing 裝上目標索引 → 等一幀 → requestFocus → 卸掉。
internal suspend fun scrollAndFocus(
    state: LazyGridState, direction: Int, fit: KtvPaging.RowFit?, screenRows: Int,
    rowStep: Float, viewportPx: Float, target: Int,
    landingIndex: MutableIntState, landing: FocusRequester,
) {
    // The sign of direction picks up or down. With fit and 4 rows of 258px, this scrolls 1032px.
    state.scrollBy(direction * if (fit != null) screenRows * rowStep else viewportPx)
    if (state.layoutInfo.visibleItemsInfo.none { it.index == target }) state.scrollToItem(target)
    landingIndex.intValue = target
    // Suspends for one frame so the new landingIndex is applied before focus is requested.
    withFrameNanos { }
    // A failed focus request is swallowed, and landingIndex is still reset afterwards.
    runCatching { landing.requestFocus() }
    landingIndex.intValue = -1
}
