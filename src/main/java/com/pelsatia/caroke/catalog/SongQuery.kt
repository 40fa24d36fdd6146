package com.pelsatia.caroke.catalog

/** Song search query; a null filter leaves that dimension unfiltered. */
data class SongQuery(
    val text: String = "",
    val language: String? = null,
    val limit: Int = 200,
    val titleLength: Int? = null,
)
