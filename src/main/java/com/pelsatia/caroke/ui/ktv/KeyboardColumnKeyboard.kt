package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Keyboard column: renders the mode-specific grid, toggles its own input mode on the switch
 * key, and passes every other key, applied to [query], to [onQueryChange].
 */
@Composable
private fun KeyboardColumnKeyboard(
    modeState: MutableState<KeyboardMode>,
    onQueryChange: (String) -> Unit,
    query: String,
    cellWidth: Dp,
    focusRequester: FocusRequester,
    modeSwitchFocusRequester: FocusRequester,
    modeSwitchFocusRequestedCount: MutableIntState,
) {
    val mode = modeState.value
    // query is a remember key so the lambda is rebuilt after each edit; otherwise keys would apply
    // to the query captured when it was first remembered.
    val onKey = remember(modeState, onQueryChange, query) {
        { key: KeyboardKey ->
            if (key == KeyboardKey.Switch) {
                // The switch key only flips the mode; the query stays unchanged.
                modeState.value = modeState.value.toggled()
                // Counts mode switches made from the keyboard.
                modeSwitchFocusRequestedCount.intValue++
            } else {
                // Each key yields a whole new string built from the current query.
                onQueryChange(SearchKeyboard.apply(query, key))
            }
        }
    }
    KtvKeyboard(
        mode = mode,
        onKey = onKey,
        cellWidth = cellWidth,
        firstKeyFocusRequester = focusRequester,
        modeSwitchFocusRequester = modeSwitchFocusRequester,
    )
}
