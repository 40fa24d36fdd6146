/*
 * Draws each snackbar and raises a shared flag when it gains focus, which showPickedSnackbar later
 * reads and resets.
 */
package com.pelsatia.caroke.ui

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged

/** 底部 Snackbar；取得焦點時記錄到 snackbarFocused。 */
@Composable
internal fun snackbarHostContent(
    data: SnackbarData,
    snackbarFocused: MutableState<Boolean>,
) {
    // Remembered without keys, so the lambda keeps the first snackbarFocused it captured; it only
    // ever sets the flag to true.
    val onFocusChanged =
        remember {
            { state: FocusState ->
                if (state.hasFocus) snackbarFocused.value = true
            }
        }
    Snackbar(data, Modifier.onFocusChanged(onFocusChanged))
}
