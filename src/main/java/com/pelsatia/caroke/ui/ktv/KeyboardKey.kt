package com.pelsatia.caroke.ui.ktv

/** One key in the keyboard grid (切換 / BKSP / 清除 live here). */
sealed interface KeyboardKey {
    /**
     * Only Letter carries data; the other keys are singletons.
     */
    data class Letter(val char: Char) : KeyboardKey
    data object Delete : KeyboardKey
    data object Clear : KeyboardKey
    data object Switch : KeyboardKey
    data object Space : KeyboardKey
}
