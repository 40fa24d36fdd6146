/*
 * This needs a frame clock in its coroutine context. If focusing throws, focus just stays where it
 * was.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** 把焦點放到 [startFocus] 所指的元件：同 requestCodeFocus，先等一個 frame，requestFocus 失敗則吞掉。 */
internal suspend fun requestStartFocus(startFocus: FocusRequester) {
    withFrameNanos { }
    runCatching { startFocus.requestFocus() }
}
