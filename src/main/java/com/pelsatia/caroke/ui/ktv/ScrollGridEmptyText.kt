/*
 * Draws the scrollable grid's empty-state text with secondaryStyle, in onSurfaceVariant color,
 * callable only within a BoxScope.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.ScrollGridEmptyText(empty: String) {
    Text(empty, color = MaterialTheme.colorScheme.onSurfaceVariant, style = secondaryStyle())
}
