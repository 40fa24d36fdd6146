package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelsatia.caroke.ui.ktv.LabelTile

/**
 * Draws one language tile at a grid index.
 */
class LanguageItemContent(
    private val items: List<String>,
    private val label: (String) -> String,
    private val onOpen: (String) -> Unit,
    private val focus: (Any) -> Modifier,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val language = items[index]
        val text = label(language)
        // Keyed on callback and language, so a slot reused for another language gets a fresh
        // action.
        val onClick = remember(onOpen, language) {
            LanguageOpenAction(onOpen, language)
        }
        LabelTile(
            text,
            onClick,
            focus(language.languageKey()).fillMaxWidth().height(phoneListDimens.rowHeight),
        )
    }
}
