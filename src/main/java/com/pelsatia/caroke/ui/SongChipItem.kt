package com.pelsatia.caroke.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelsatia.caroke.zh.Script
import com.pelsatia.caroke.zh.ZhConverter

/**
 * Lazy item body for the language chips: one chip per language, shown in the current script;
 * tapping it sets the search language.
 */
private class SongChipItem(
    private val items: List<String>,
    private val zh: ZhConverter,
    private val script: Script,
    private val language: String?,
    private val search: SongSearch,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val v = items[i]
        // Only the label is converted to the current script; selection and setLanguage use the raw
        // value, so the chosen language stays the same in every script.
        PhoneChip(
            text = zh.convert(v, script),
            selected = language == v,
            onClick = remember(search, v) { { search.setLanguage(v) } },
        )
    }
}
