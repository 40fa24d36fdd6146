/*
 * Holds a browsable playlist with its songs and optional sort numbers for each song.
 */
package com.pelsatia.caroke.catalog

data class BrowsePlaylist(
    val packageType: Int,
    val number: String,
    val name: String,
    val description: String,
    val tags: String,
    val sortNo: Int,
    val songs: List<String>,
    /** 與 [songs] 1:1 對齊；可為 null */
    val songSortNos: List<Int>? = null,
) {
    init {
        // Null passes; 3 songs with 2 sort numbers throws IllegalArgumentException.
        require(songSortNos == null || songSortNos.size == songs.size) {
            "songSortNos 與 songs 數量不同"
        }
    }
}
