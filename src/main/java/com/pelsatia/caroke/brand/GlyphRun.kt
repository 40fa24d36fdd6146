package com.pelsatia.caroke.brand

/** One baked run of glyphs with its total width. */
class GlyphRun(val glyphs: List<BrandGlyph>, val width: Float)
