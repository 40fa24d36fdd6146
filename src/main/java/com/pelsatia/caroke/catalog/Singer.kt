package com.pelsatia.caroke.catalog

/** A singer in the catalog. */
data class Singer(
    val number: String,
    val name: String,
    val otherName: String = "",
    val region: String = "",
    val type: String = "",
    val songCount: Int = 0,
    val hasImage: Boolean = false,
)
