package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IssueChipRow(
    private val issues: List<String>,
    private val picked: MutableState<List<Int>>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        issues.forEachIndexed { index, issue ->
            FilterChip(
                selected = index in picked.value,
                onClick = { togglePicked(index, picked) },
                label = { Text(issue) },
            )
        }
    }

    // Adds the index to the picked list, or removes it if already picked.
    private fun togglePicked(index: Int, state: MutableState<List<Int>>) {
        val current = state.value
        // Assigning a new list lets the state see the change and recompose the chips. The toggle
        // never adds an index twice, and picks stay in the order they were made.
        state.value =
            if (index in current) current - index else current + index
    }
}
