/*
 * Turns a composable that takes a Modifier into a content lambda that takes PaddingValues.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The padding received at call time is applied through Modifier.padding before content runs.
 */
@Composable
internal fun ClassicRootContentSlot(
    content: @Composable (Modifier) -> Unit,
): @Composable (PaddingValues) -> Unit = { padding ->
    content(Modifier.padding(padding))
}
