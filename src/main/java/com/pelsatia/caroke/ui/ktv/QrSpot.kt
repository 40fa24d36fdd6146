package com.pelsatia.caroke.ui.ktv

/**
 * Where the QR code goes: its x and y position, and whether it is drawn on a
 * card.
 */
internal data class QrSpot(val x: Int, val y: Int, val useCard: Boolean)
