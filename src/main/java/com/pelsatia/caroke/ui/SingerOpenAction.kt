package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Singer

/**
 * Binds one singer to the open callback so it can be remembered per tile.
 */
internal class SingerOpenAction(
    private val onOpen: (Singer) -> Unit,
    private val singer: Singer,
) : () -> Unit {
    override fun invoke() = onOpen(singer)
}
