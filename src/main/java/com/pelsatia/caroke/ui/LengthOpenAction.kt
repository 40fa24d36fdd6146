package com.pelsatia.caroke.ui

/**
 * Click action that hands onOpen the captured length, not a grid index.
 */
internal class LengthOpenAction(
    private val onOpen: (Int) -> Unit,
    private val length: Int,
) : () -> Unit {
    override fun invoke() {
        onOpen(length)
    }
}
