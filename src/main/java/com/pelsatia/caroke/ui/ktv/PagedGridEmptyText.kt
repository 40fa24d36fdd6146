/*
 * Draws the paged grid's empty-state text in the theme's onSurfaceVariant color; the BoxScope
 * receiver limits calls to a Box's content.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.PagedGridEmptyText(empty: String) {
    Text(
        text = empty,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = secondaryStyle(),
    )
}
