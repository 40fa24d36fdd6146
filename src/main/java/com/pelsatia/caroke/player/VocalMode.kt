/*
 * Chooses whether VocalRoute.resolve plays the vocal track or channel, or the other one.
 */
package com.pelsatia.caroke.player

enum class VocalMode { ORIGINAL, ACCOMPANIMENT }
