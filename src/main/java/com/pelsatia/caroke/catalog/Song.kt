package com.pelsatia.caroke.catalog

/**
 * Catalog data types used by the app.
 * Pure Kotlin so they are unit-testable.
 */

data class Song(
    val id: String,    // display number of the song
    val title: String, // title, from the catalog `name` field
    val singer: String,
    val fileName: String = "",
    val voiceChannel: Int = 0, // original-vocal audio channel
)
