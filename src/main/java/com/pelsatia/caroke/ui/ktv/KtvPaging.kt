package com.pelsatia.caroke.ui.ktv

import kotlin.math.max
import kotlin.math.min

object KtvPaging {

    /** How many items of [item] dp fit into [available] dp, [gap] dp apart. At least 1. */
    fun fit(available: Float, item: Float, gap: Float): Int {
        if (item <= 0f) return 1
        // Adding one gap counts n items with only n-1 gaps between them, e.g. 300 dp, 90 dp items,
        // 15 dp gap: 315 / 105 = 3.
        val n = kotlin.math.floor(((available + gap) / (item + gap)).toDouble()).toInt()
        return max(1, n)
    }

    /**
     * Fit stacked rows vertically: how many rows fit (at the minimum height [min]), and the
     * row height that fills the space, capped at [max].
     */
    fun fitRows(available: Int, gap: Int, min: Int, max: Int): RowFit {
        if (available <= min) return RowFit(1, maxOf(1, available))
        // Same n-items, n-1-gaps count in integers, e.g. 500 available, gap 10, min 100: 510 / 110
        // = 4 rows.
        val count = maxOf(1, (available + gap) / (min + gap))
        // Spreads leftover space over the rows: (500 - 30) / 4 = 117, then capped at max.
        val rowHeight = (available - (count - 1) * gap) / count
        return RowFit(count, minOf(rowHeight, max))
    }

    data class RowFit(val rows: Int, val rowHeight: Int) {
        /** Total height of all rows with [gap] between them. */
        fun viewport(gap: Int): Int = rowHeight * rows + (rows - 1) * gap
    }

    /** Number of pages needed to show [total] items at [pageSize] per page. Always >= 1. */
    fun pageCount(total: Int, pageSize: Int): Int {
        if (total <= 0 || pageSize <= 0) return 1
        return (total + pageSize - 1) / pageSize
    }

    fun clampPage(page: Int, total: Int, pageSize: Int): Int =
        page.coerceIn(0, pageCount(total, pageSize) - 1)

    fun pageOf(index: Int, pageSize: Int): Int =
        if (pageSize > 0) max(0, index) / pageSize else 0

    fun <T> slice(items: List<T>, page: Int, pageSize: Int): List<T> {
        if (pageSize <= 0) return emptyList()
        // An out-of-range page shows the last page rather than an empty list.
        val start = clampPage(page, items.size, pageSize) * pageSize
        return items.subList(min(start, items.size), min(start + pageSize, items.size))
    }

    /** Paging keys for D-pad navigation. */
    enum class Key { PREV_PAGE, NEXT_PAGE }

    /**
     * D-pad reducer over (focusedIndex, pageIndex): the index focus moves to when paging,
     * keeping the in-page cell, or null when there is no page to move to.
     */
    fun dpadTarget(
        key: Key,
        focused: Int,
        page: Int,
        rows: Int,
        columns: Int,
        total: Int,
    ): Int? {
        val pageSize = rows * columns
        if (pageSize <= 0 || focused !in 0 until total) return null
        val slot = focused - page * pageSize
        // Focus must sit on the given page, otherwise there is no cell to keep.
        if (slot !in 0 until pageSize) return null
        val pages = pageCount(total, pageSize)
        return when (key) {
            // Clamp onto the last card when the next page is short.
            Key.NEXT_PAGE -> if (page < pages - 1) min(focused + pageSize, total - 1) else null
            // Never negative: slot >= 0 and page > 0 leave focused >= pageSize.
            Key.PREV_PAGE -> if (page > 0) focused - pageSize else null
        }
    }

    /**
     * Whether DOWN from [focused] leaves the grid: it sits in the page's bottom row or has
     * no card below it.
     */
    fun leavesGridDown(focused: Int, page: Int, rows: Int, columns: Int, total: Int): Boolean {
        val pageSize = rows * columns
        if (pageSize <= 0 || focused !in 0 until total) return false
        val slot = focused - page * pageSize
        if (slot !in 0 until pageSize) return false
        // The second clause covers a short last page with no card below.
        return slot / columns == rows - 1 || focused + columns >= total
    }
}
