package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Matches Enter/NumPadEnter and finishes input on KeyUp. Returns true for both key-down and
 * key-up of these keys so they are consumed.
 */
private class SystemInputEnterHandler(private val onFinish: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
        // Finishing only on KeyUp runs it once per press, even if KeyDown repeats.
        if (isEnter && event.type == KeyEventType.KeyUp) onFinish()
        // KeyDown is consumed too, so no other handler sees half the press.
        return isEnter
    }
}
