/*
 * Calls the supplied snackbar host with an empty Modifier and adds no layout of its own.
 */
package com.pelsatia.caroke.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ClassicRootSnackbarSlot(
    snackbarHost: @Composable (Modifier) -> Unit,
) {
    snackbarHost(Modifier)
}
