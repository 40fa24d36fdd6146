/*
 * Groups browse content: singers, singer–song string pairs, playlists and string-keyed publish
 * dates.
 */
package com.pelsatia.caroke.catalog

data class BrowseData(
    val singers: List<BrowseSinger>,
    val singerSongs: List<Pair<String, String>>,
    val playlists: List<BrowsePlaylist>,
    val publishDates: Map<String, String>,
)
