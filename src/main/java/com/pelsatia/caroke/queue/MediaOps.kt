package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song

/** The Media3-player operations the queue drives. */
interface MediaOps {
    fun prepare()

    fun clear()

    fun halt()

    fun relabel(song: Song)

    val hasMedia: Boolean

    val idle: Boolean

    /**
     * Setting this to true lets the player start as soon as it is ready.
     */
    var playWhenReady: Boolean
}
