package com.pelsatia.caroke.ui

// Default content type for language items: always null.
object LanguageItemNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every language item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
