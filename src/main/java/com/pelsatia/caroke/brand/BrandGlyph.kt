package com.pelsatia.caroke.brand

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * One baked brand glyph: its SVG path data, horizontal offset and advance.
 * The path is parsed lazily on first use.
 */
class BrandGlyph(
    val char: Char,
    /** SVG path data in the mark's units (y-down). */
    val d: String,
    /** horizontal offset of the glyph's path. */
    val x: Float,
    /** horizontal advance to the next glyph. */
    val advance: Float,
) {
    /**
     * This is parsed on the first access, and the lazy delegate is synchronized, so each glyph is
     * parsed at most once.
     */
    val path: Path by lazy { PathParser().parsePathString(d).toPath() }
}
