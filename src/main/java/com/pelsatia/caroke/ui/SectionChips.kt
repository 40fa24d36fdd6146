package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource

/**
 * Renders one chip per Section entry into the caller's FlowRow; selecting a chip writes that
 * section into the shared state.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class SectionChips(
    private val sectionDelegate: MutableState<Section>,
    private val sectionFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        Section.entries.forEach { section ->
            val label = stringResource(section.label)
            val selected = sectionDelegate.value == section
            // Keyed on the state and section, so each chip keeps the same click lambda across
            // recompositions.
            val onClick = remember(sectionDelegate, section) {
                { sectionDelegate.value = section }
            }
            PhoneChip(
                label,
                selected,
                onClick,
                if (sectionDelegate.value == section) {
                    Modifier.focusRequester(sectionFocus)
                } else {
                    Modifier
                },
            )
        }
    }
}
