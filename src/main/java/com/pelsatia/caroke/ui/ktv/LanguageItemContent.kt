package com.pelsatia.caroke.ui.ktv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class LanguageItemContent(private val ktv: KtvContext) : @Composable ((Int, String, Modifier) -> Unit) {
    @Composable
    override fun invoke(index: Int, language: String, itemModifier: Modifier) {
        // The same key goes to open() and to the tile's focus modifier, which ties the opened page
        // to this tile.
        val focusKey = "language:" + language
        LabelTile(
            ktv.label(language),
            {
                ktv.open(focusKey, KtvPage.LanguageSongs(language))
            },
            itemModifier.then(ktv.focusKey(focusKey)),
        )
    }
}
