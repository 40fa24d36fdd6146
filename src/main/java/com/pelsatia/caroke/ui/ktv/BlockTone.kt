package com.pelsatia.caroke.ui.ktv

/** Tonal color state of a block key. */
enum class BlockTone { NORMAL, SELECTED, MARKED, SINGING }
