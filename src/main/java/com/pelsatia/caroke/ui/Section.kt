/*
 * Lists the browse sections in declaration order, each paired with a label string.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.R

/**
 * label is a string resource ID, not text.
 */
internal enum class Section(val label: Int) {
    TITLES(R.string.ktv_card_songs),
    SINGERS(R.string.browse_singers),
    THEMES(R.string.browse_themes),
    CHARTS(R.string.browse_charts),
    LANGUAGES(R.string.browse_languages),
    NEW(R.string.browse_new),
    HISTORY(R.string.ktv_history),
}
