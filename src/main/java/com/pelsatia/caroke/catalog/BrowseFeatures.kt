/*
 * Switches for the singer, playlist and new-song browse features; NONE turns all three off.
 */
package com.pelsatia.caroke.catalog

/** 瀏覽功能開關。 */
data class BrowseFeatures(val singers: Boolean, val playlists: Boolean, val newSongs: Boolean) {
    companion object {
        // 全部關閉
        val NONE = BrowseFeatures(false, false, false)
    }
}
