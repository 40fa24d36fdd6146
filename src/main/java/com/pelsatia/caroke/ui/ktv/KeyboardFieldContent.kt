package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shared search-field slot: the live query, or the hint in a calmer secondary style when empty.
 */
@Composable
private fun BoxScope.KeyboardFieldContent(query: String, shownHint: String) {
    // An empty query shows the hint instead, so the field is never blank.
    if (query.isEmpty()) {
        FitText(
            shownHint,
            secondaryStyle(),
            MaterialTheme.colorScheme.onSurfaceVariant,
            Modifier.padding(horizontal = 12.dp),
        )
    } else {
        // One clipped line keeps the field height fixed; a long query is cut at the edge rather
        // than wrapped or ellipsized.
        Text(
            query,
            style = titleStyle(),
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}
