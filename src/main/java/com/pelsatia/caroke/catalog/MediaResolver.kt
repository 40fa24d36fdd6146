/*
 * Tries sources in list order and returns the first non-null media. A CatalogException only moves
 * on to the next source, and the last such error is thrown once all sources are exhausted.
 */
package com.pelsatia.caroke.catalog

/**
 * 依序詢問多個 [CatalogSource]，取第一個能提供的媒體。
 * 全部都找不到就丟最後一個錯誤，沒有錯誤則丟 [SongUnavailableException]。
 */
class MediaResolver(private val sources: List<CatalogSource>) {

    fun resolve(song: CatalogSong): PlayableMedia {
        var lastError: CatalogException? = null
        for (source in sources) {
            try {
                source.resolve(song)?.let { return it }
            } catch (e: CatalogException) {
                lastError = e
            }
        }
        throw lastError ?: SongUnavailableException("找不到可播放的來源")
    }
}
