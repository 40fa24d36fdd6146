package com.pelsatia.caroke.brand

/** A lyric character with its [start]..[end] span; [punctuation] marks the full-width comma. */
internal data class LyricSlot(val char: Char, val start: Int, val end: Int) {
    /**
     * Only U+FF0C counts; an ASCII ',' does not.
     */
    val punctuation get() = char == '，'
}
