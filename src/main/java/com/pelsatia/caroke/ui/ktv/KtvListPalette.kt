package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.graphics.Color

/** Colors used by the KTV list UI. */
internal class KtvListPalette(
    val text: Color,
    val subtext: Color,
    val accent: Color,
    val accentHi: Color,
    val accent2: Color,
    val accent3: Color,
    val queued: Color,
    val queuedBg: Color,
    val queuedDeep: Color,
    val singing: Color,
    val singingBg: Color,
    val singingDeep: Color,
    val paperSinging: Color,
    val singingStamp: Color,
    val gradient: List<Color>,
    val paper: Color,
    val paperFocus: Color,
    val paperQueued: Color,
    val paperFocusEdge: Color,
    val ink: Color,
    val inkSub: Color,
    val perforation: Color,
    val stamp: Color,
    val stubIcon: Color,
    val pill: Color,
    val onAccent: Color,
    val tiles: List<Color>,
) {
    /** Tile color for [index], wrapping around the tile list. */
    fun tile(index: Int): Color = tiles[Math.floorMod(index, tiles.size)]
}
