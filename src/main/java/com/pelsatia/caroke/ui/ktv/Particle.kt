package com.pelsatia.caroke.ui.ktv

/** One rising mote: start [x], sideways [drift], [rise], [size], phase [delay] and [color]. */
private class Particle(
    val x: Float,
    val drift: Float,
    val rise: Float,
    val size: Float,
    val delay: Float,
    val color: Int
)
