package com.pelsatia.caroke.catalog

/**
 * A server playlist in the catalog's source-neutral model.
 */
data class Playlist(
    val number: String,
    val kind: PlaylistKind,
    val name: String,
    val songCount: Int = 0,

    /** The playlist's description; empty when unknown. */
    val description: String = "",
)
