/*
 * Lists the browse sections in declaration order, each paired with a string resource for its
 * label.
 */
package com.pelsatia.caroke.ui

import androidx.annotation.StringRes
import com.pelsatia.caroke.R

/** A browse section and its label string. */
enum class BrowseSection(@param:StringRes val label: Int) {
    /**
     * TITLES takes its label from the songs card string, not a browse_ string.
     */
    TITLES(R.string.ktv_card_songs),
    SINGERS(R.string.browse_singers),
    THEMES(R.string.browse_themes),
    CHARTS(R.string.browse_charts),
    LANGUAGES(R.string.browse_languages),
    NEW(R.string.browse_new),
    FAVORITES(R.string.favorites),
    HISTORY(R.string.ktv_history),
}
