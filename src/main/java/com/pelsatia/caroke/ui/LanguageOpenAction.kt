package com.pelsatia.caroke.ui

/**
 * Binds one language to the open callback so it can be remembered per tile.
 */
internal class LanguageOpenAction(
    private val onOpen: (String) -> Unit,
    private val language: String,
) : () -> Unit {
    override fun invoke() = onOpen(language)
}
