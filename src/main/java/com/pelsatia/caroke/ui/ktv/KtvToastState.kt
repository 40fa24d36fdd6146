/*
 * Holds the current toast as a serial-and-text pair in Compose state, so KtvToast recomposes when
 * show or hide changes it.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 暫時通知。每次 [show] 發出新的流水號，讓重複發相同文字仍會重啟 [KtvToast] 的計時
 * （上一次已消逝，下一次會再亮一次）。
 */
class KtvToastState {
    private var serial = 0L
    private val messageState: MutableState<Pair<Long, String>?> = mutableStateOf(null)

    /** 執行中的 toast（流水號、文字）；沒有時為 null。 */
    val message: Pair<Long, String>? get() = messageState.value

    fun show(text: String) {
        // Pre-increment makes the first serial 1. Showing "A" twice gives (1, "A") and then (2,
        // "A"), so the timer key still changes.
        messageState.value = ++serial to text
    }

    /** 只有當流水號仍是本次顯示時才清除（較新的 toast 已在自身計時到期前重啟）。 */
    internal fun hide(id: Long) {
        if (message?.first == id) messageState.value = null
    }
}
