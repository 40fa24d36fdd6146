package com.pelsatia.caroke.ui.ktv

import androidx.compose.ui.graphics.Color

/** Shared accent colors of the KTV UI. */
object KtvColors {
    val marked = Color(0xFF173A39)
    val markedText = Color(0xFF6FD8CA)

    /** Text on the dark list cells, and its dimmed second line. */
    val white = Color.White
    val textDim = Color(0xB3FFFFFF)

    /** Alpha for allowed-but-inert surfaces. */
    val dim = 0.38f
}
