/*
 * A key callback for a lazy grid that turns page keys into jumps of one screen of tiles. On a
 * matching KeyDown it works out how many whole rows fit in the viewport and moves the focused
 * index by rows times columns, clamped to the list. It then launches scrollAndFocus in the given
 * scope. focusedIndex is only read here, while landingIndex and landing are handed on to the
 * coroutine that moves focus.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 分頁鍵（PageUp/Down、ChannelUp/Down）轉成整頁捲動，並把焦點推進到一頁之後的圖磚；
// 其他鍵與非 KeyDown 事件一律放行。
internal class ScreenKeyHandler(
    private val list: List<*>, private val state: LazyGridState, private val fit: KtvPaging.RowFit?,
    private val dimens: KtvDimens, private val density: Density, private val rowStep: Float, private val columns: Int,
    private val scope: CoroutineScope,
    private val focusedIndex: MutableIntState, private val landingIndex: MutableIntState, private val landing: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val direction = when (event.key) {
            Key.PageDown, Key.ChannelDown -> 1
            Key.PageUp, Key.ChannelUp -> -1
            else -> return false
        }
        val height = state.layoutInfo.viewportSize.height.toFloat()
        if (focusedIndex.intValue !in list.indices) return false // 沒有有效焦點 → 放行事件。
        // Example: viewport 1000px, gap 16dp at density 2 (32px), rowStep 258 gives (1000 + 32) /
        // 258 = 4 rows with fit, but 1000 / 258 = 3 without fit. The floor of 1 keeps the step
        // positive when the viewport is shorter than one row.
        val screenRows = maxOf(
            1,
            (if (fit != null) (height + dimens.gap.value * density.density) / rowStep else height / rowStep).toInt(),
        )
        val step = screenRows * columns // 一頁（可見螢幕）的圖磚數。
        // Example: focused 5, step 12, PageUp gives -7, which is clamped to 0.
        val next = (focusedIndex.intValue + step * direction).coerceIn(list.indices)
        if (next == focusedIndex.intValue) return true // 已在頂/底，無處可移 → 原地吞掉。
        // Scrolling and focusing run later in the coroutine, so the event is consumed at once
        // without waiting for them.
        scope.launch { scrollAndFocus(state, direction, fit, screenRows, rowStep, height, next, landingIndex, landing) }
        return true
    }
}
