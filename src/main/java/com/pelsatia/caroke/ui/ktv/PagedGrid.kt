/*
 * Lays out a list as a grid sized to the space it is given, in one of two modes picked by the
 * current KtvDimens: fixed pages turned by buttons, page keys or a horizontal swipe, or one lazily
 * scrolled grid. PagedGrid measures the box, works out the column count and hands off to
 * PagedCells or ScrollGrid; both report how many cells fill one screen through onPageSize. The
 * paged mode keeps no page of its own: it reads page, clamps it and writes changes back through
 * onPage. The scrolled mode keeps its position in the caller's LazyGridState.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R

/**
 * KTV 清單格：依 [columnMin] 算欄數、依 [rowHeight] 算列數。
 *
 * 一般版型整頁翻（上一頁／下一頁鍵、PageUp/Down、左右滑動），目前頁碼由上層以 [page]／[onPage] 保存；
 * 車機版（[KtvDimens.scrollLists]）改為可捲動的清單，列高依可用高度調整（[KtvDimens.fitRows]），
 * PageUp/Down 捲一整個畫面。[items] 為 null 表示載入中（不畫任何格子），空清單顯示 [empty]。
 * 每頁可排的格數經 [onPageSize] 回報；[key] 變動時捲回頂端。第一格帶 [firstFocus]。
 */
@Composable
internal fun <T> PagedGrid(
    items: List<T>?,
    page: Int,
    onPage: (Int) -> Unit,
    rowHeight: Dp,
    columnMin: Dp,
    empty: String,
    modifier: Modifier = Modifier,
    onPageSize: (Int) -> Unit = {},
    firstFocus: FocusRequester? = null,
    gridState: LazyGridState = rememberLazyGridState(),
    key: Any? = null,
    item: @Composable (index: Int, item: T, modifier: Modifier) -> Unit,
) {
    // Dimens come from the composition, so a different KtvDimens provided higher up changes the
    // gap, the row limits and the mode without any new argument.
    val d = LocalKtvDimens.current
    BoxWithConstraints(modifier) {
        val width = maxWidth
        val height = maxHeight
        // At least one column: n columns take n * columnMin plus n - 1 gaps.
        val columns = KtvPaging.fit(width.value, columnMin.value, d.gap.value)
        when {
            // Still loading: no cells and no empty text.
            items == null -> Unit
            // A loaded but empty list centres its empty text over the whole box; each mode has its
            // own empty-text composable.
            items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (d.scrollLists) ScrollGridEmptyText(empty) else PagedGridEmptyText(empty)
            }
            // The scroll mode takes the full height and fits its own rows; page and onPage are not
            // passed on, so the parent's page is never changed in this mode.
            d.scrollLists -> ScrollGrid(items, columns, height, rowHeight, onPageSize, firstFocus, gridState, key, item)
            else -> PagedCells(items, columns, height, page, onPage, rowHeight, onPageSize, firstFocus, item)
        }
    }
}

/** Whole pages of [columns] × rows; the pager row shows only when there is more than one page. */
@Composable
private fun <T> PagedCells(
    items: List<T>,
    columns: Int,
    height: Dp,
    page: Int,
    onPage: (Int) -> Unit,
    rowHeight: Dp,
    onPageSize: (Int) -> Unit,
    firstFocus: FocusRequester?,
    item: @Composable (index: Int, item: T, modifier: Modifier) -> Unit,
) {
    val d = LocalKtvDimens.current
    val pagerHeight = d.barHeight * 0.8f
    val allRows = KtvPaging.fit(height.value, rowHeight.value, d.gap.value)
    // The pager row is reserved only when one page can't hold every item.
    val paged = items.size > allRows * columns
    // Example: height 600, rowHeight 100 and gap 10 fit 5 rows (5×100 + 4×10 = 540). With 12 items
    // in 2 columns the 10 slots overflow. With barHeight 80 the 64 pager height and one gap are
    // then taken off, leaving 526, which fits only 4 rows, so pageSize becomes 8.
    val rows = if (paged) KtvPaging.fit((height - pagerHeight - d.gap).value, rowHeight.value, d.gap.value) else allRows
    val pageSize = rows * columns
    val pageCount = KtvPaging.pageCount(items.size, pageSize)
    // Everything drawn below uses current. page itself may stay out of range until the SideEffect
    // writes current back.
    val current = KtvPaging.clampPage(page, items.size, pageSize)
    // Keyed on pageSize, so the parent hears the size again only when a resize, or a list that now
    // needs the pager, changes the rows or columns.
    LaunchedEffect(pageSize) { pagedGridPageSize(onPageSize, pageSize) }
    // A page left behind by a shorter list is committed back to the parent.
    SideEffect { pagedGridPage(current, page, onPage) }
    val density = LocalDensity.current
    // The swipe distance is 48 dp converted for this density, so it is the same physical length on
    // any screen.
    val swipeThreshold = with(density) { 48.dp.toPx() }
    // Index of the page's first item in the full list; adding the in-page position gives item()
    // the index within the whole list.
    val start = current * pageSize
    Column(
        Modifier
            .fillMaxSize()
            .pointerInput(current, pageCount) { pagedGridSwipe(swipeThreshold, current, pageCount, onPage) }
            .onPreviewKeyEvent { event ->
                // Page keys turn a whole page; other keys keep their normal focus moves.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                val target = when (event.key) {
                    Key.PageDown, Key.ChannelDown -> current + 1
                    Key.PageUp, Key.ChannelUp -> current - 1
                    else -> return@onPreviewKeyEvent false
                }
                // An out-of-range target is swallowed rather than passed on: PageUp on the first
                // page still returns true, so the key reaches no other handler.
                if (target in 0 until pageCount) onPage(target)
                true
            },
        verticalArrangement = Arrangement.spacedBy(d.gap),
    ) {
        // slice keeps only this page's items, and chunked splits them into rows of columns; only
        // the last row can be shorter.
        KtvPaging.slice(items, current, pageSize).chunked(columns).forEachIndexed { rowIndex, row ->
            Row(Modifier.fillMaxWidth().height(rowHeight), horizontalArrangement = Arrangement.spacedBy(d.gap)) {
                row.forEachIndexed { col, value ->
                    val index = start + rowIndex * columns + col
                    // The first cell of the page takes the requester the page hands in.
                    val focus = if (rowIndex == 0 && col == 0 && firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier
                    // weight(1f) gives every cell an equal share of the row width left after the
                    // gaps.
                    item(index, value, Modifier.weight(1f).fillMaxHeight().then(focus))
                }
                // A short last row keeps the cell widths of the full rows.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        if (pageCount > 1) {
            // The weighted spacer pushes the pager to the bottom of the box, so it stays in the
            // same place even when the last page has fewer rows.
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth().height(pagerHeight),
                horizontalArrangement = Arrangement.spacedBy(d.gap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled on the first page, as the next button is on the last, so taps cannot
                // move the page out of range.
                KtvButton(
                    stringResource(R.string.ktv_prev_page),
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    { onPage(current - 1) },
                    Modifier.width(d.key * 3f).fillMaxHeight(),
                    enabled = current > 0,
                )
                // The page is shown one-based: current 0 of 3 pages reads 1 / 3.
                Text("${current + 1} / $pageCount ${stringResource(R.string.ktv_page)}", style = secondaryStyle())
                KtvButton(
                    stringResource(R.string.ktv_next_page),
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    { onPage(current + 1) },
                    Modifier.width(d.key * 3f).fillMaxHeight(),
                    enabled = current < pageCount - 1,
                )
            }
        }
    }
}

/** Car: one scrolling list; rows fit the height and page keys scroll one screen. */
@Composable
private fun <T> ScrollGrid(
    items: List<T>,
    columns: Int,
    height: Dp,
    rowHeight: Dp,
    onPageSize: (Int) -> Unit,
    firstFocus: FocusRequester?,
    gridState: LazyGridState,
    key: Any?,
    item: @Composable (index: Int, item: T, modifier: Modifier) -> Unit,
) {
    val d = LocalKtvDimens.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val gapPx = with(density) { d.gap.roundToPx() }
    // With fitRows, KtvPaging.fitRows works out the row height and row count from the pixel
    // height, the gap and the dimens' minimum and maximum row height. Otherwise fit stays null and
    // the given rowHeight is used.
    val fit = if (d.fitRows) {
        with(density) {
            KtvPaging.fitRows(height.roundToPx(), gapPx, d.rowHeightMin.roundToPx(), d.rowHeightMax.roundToPx())
        }
    } else {
        null
    }
    val rowPx = fit?.rowHeight ?: with(density) { rowHeight.roundToPx() }
    val cellHeight = with(density) { rowPx.toDp() }
    // Pixel distance from one row's top to the next, handed to the key handler together with fit.
    val rowStep = (rowPx + gapPx).toFloat()
    // Both index holders start at -1 and are handed to every ScrollGridItem and to
    // ScreenKeyHandler, so the cells and the key handler share them across recompositions.
    val landingIndex = remember { mutableIntStateOf(-1) }
    val focusedIndex = remember { mutableIntStateOf(-1) }
    // One requester is shared by the cells and the key handler, rather than one requester per
    // cell.
    val landing = remember { FocusRequester() }
    // Without fitRows, the screen's row count uses the same fit rule as the paged mode, on dp
    // values.
    val screenRows = fit?.rows ?: KtvPaging.fit(height.value, rowHeight.value, d.gap.value)
    LaunchedEffect(screenRows, columns) { pagedGridPageSize(onPageSize, screenRows * columns) }
    // A new key (new query or filter) starts the list from the top; the first run keeps the
    // position the entry remembered.
    val firstKey = remember { arrayOf(key) }
    // firstKey is a one-slot array remembered across recompositions; writing into it is not
    // Compose state, so the update triggers no recomposition.
    LaunchedEffect(key) {
        if (firstKey[0] != key) gridState.scrollToItem(0)
        firstKey[0] = key
    }
    // Rebuilt on each recomposition, so it always works from the current items, fit and dimens.
    val handler = ScreenKeyHandler(items, gridState, fit, d, density, rowStep, columns, scope, focusedIndex, landingIndex, landing)
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = gridState,
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent(handler),
        verticalArrangement = Arrangement.spacedBy(d.gap),
        horizontalArrangement = Arrangement.spacedBy(d.gap),
    ) {
        // No item keys are given, so cells are identified by position: when the list changes, the
        // cell at each index is reused.
        items(items.size) { index ->
            ScrollGridItem(index, items, firstFocus, landing, cellHeight, landingIndex, focusedIndex) { i, value, m ->
                @Suppress("UNCHECKED_CAST")
                item(i, value as T, m)
            }
        }
    }
}
