package com.pelsatia.caroke.catalog

/** One song row of the catalog. */
data class CatalogSong(
    val number: String,
    val name: String,
    val singer: String,
    val language: String = "",
    val fileName: String = "",
    val voiceChannel: Int = 0,
    val durationSeconds: Int = 0,
)
