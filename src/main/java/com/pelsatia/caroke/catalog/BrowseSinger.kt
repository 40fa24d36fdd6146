/*
 * Holds a browsable singer's names, region, type, sort order, song count and image flag.
 */
package com.pelsatia.caroke.catalog

data class BrowseSinger(
    val number: String,
    val name: String,
    val otherName: String,
    val region: String,
    val type: String,
    val sortNo: Int,
    val songCount: Int,
    val hasImage: Boolean,
)
