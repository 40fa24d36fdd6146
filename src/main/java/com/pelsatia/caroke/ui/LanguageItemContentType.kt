package com.pelsatia.caroke.ui

/**
 * Looks up the language at the index, then returns the caller's content type for it.
 */
class LanguageItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
