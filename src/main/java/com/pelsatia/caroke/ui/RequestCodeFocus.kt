/*
 * This suspends for a frame before focusing, so it must run in a coroutine whose context provides
 * a frame clock.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** 把焦點放到代碼輸入框：先等一個 frame（withFrameNanos）讓節點可取得焦點，requestFocus 失敗則吞掉。 */
internal suspend fun requestCodeFocus(codeFocus: FocusRequester) {
    withFrameNanos { }
    runCatching { codeFocus.requestFocus() }
}
