package com.pelsatia.caroke.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelsatia.caroke.catalog.TitleLengthGroup

/**
 * Lazy item body for the title-length chips: one chip per length group; tapping it
 * reports the group's length to [onSelect].
 */
private class TitleLengthItem(
    private val items: List<TitleLengthGroup>,
    private val selected: Int?,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        // The click lambda is remembered per onSelect and group, so the chip keeps one callback
        // across recompositions unless either changes.
        PhoneChip(
            text = titleLengthName(t.length),
            selected = selected == t.length,
            onClick = remember(onSelect, t) { { onSelect(t.length) } },
        )
    }
}
