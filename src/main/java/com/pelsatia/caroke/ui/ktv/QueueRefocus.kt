package com.pelsatia.caroke.ui.ktv

/**
 * A pending refocus request: the queue row [row] to focus, and whether it
 * goes on top.
 */
private data class QueueRefocus(val row: Int, val onTop: Boolean)
