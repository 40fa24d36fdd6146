package com.pelsatia.caroke.ui

/**
 * Turns a grid index into the caller's key for that language; bad indexes throw.
 */
class LanguageItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
