package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Horizontal swipe intent: drag the content **left** (negative accumulated offset past the
 * threshold) to go **next**; drag **right** to go **previous**. The accumulated drag offset is
 * reset when a drag starts and checked against [swipeThreshold] when it ends; shorter drags
 * leave the page unchanged.
 */
internal suspend fun PointerInputScope.pagedGridSwipe(swipeThreshold: Float, current: Int, pageCount: Int, onPage: (Int) -> Unit) {
    // Reset on every drag start, so each swipe is measured from zero.
    var accumulated = 0f
    // With threshold 40, a -50 drag from index 2 with pageCount 5 requests 3; at either end
    // nothing happens.
    detectHorizontalDragGestures(
        onDragStart = { accumulated = 0f },
        onDragEnd = {
            if (accumulated < -swipeThreshold && current < pageCount - 1) onPage(current + 1)
            if (accumulated > swipeThreshold && current > 0) onPage(current - 1)
        },
    ) { change, dragAmount ->
        accumulated += dragAmount
        change.consume()
    }
}
