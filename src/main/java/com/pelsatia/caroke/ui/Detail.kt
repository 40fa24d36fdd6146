/*
 * Wraps a playlist, a singer or a bare language string behind one shared title. Being sealed,
 * these three cases can be matched exhaustively.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.Singer

sealed interface Detail {
    val title: String

    data class OfPlaylist(
        val playlist: Playlist,
    ) : Detail {
        override val title: String
            get() = playlist.name
    }

    data class OfSinger(
        val singer: Singer,
    ) : Detail {
        override val title: String
            get() = singer.name
    }

    data class OfLanguage(
        val language: String,
    ) : Detail {
        /**
         * The language string serves as its own title.
         */
        override val title: String
            get() = language
    }
}
