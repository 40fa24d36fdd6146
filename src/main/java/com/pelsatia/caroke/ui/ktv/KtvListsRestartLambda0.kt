package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * Captures every argument of one grid call so it can be invoked again later with only a fresh
 * composer and flags.
 */
class KtvListsRestartLambda0(
    val items: List<*>,
    val page: Int,
    val onPage: Function1<*, *>,
    val rowHeight: Float,
    val spacing: Float,
    val empty: String,
    val modifier: Modifier,
    val onPageSize: Function1<*, *>,
    val firstFocus: FocusRequester,
    val gridState: LazyGridState,
    val key: Any?,
    val item: Function5<*, *, *, *, *, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Throws ClassCastException unless composer is a Composer and flags an Int; the other
     * arguments are passed exactly as stored.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? = ktvListsLambda0(
        this.items, this.page, this.onPage, this.rowHeight, this.spacing, this.empty, this.modifier, this.onPageSize,
        this.firstFocus, this.gridState, this.key, this.item, this.changed, this.changed1, this.defaults,
        composer as Composer, flags as Int,
    )
}
